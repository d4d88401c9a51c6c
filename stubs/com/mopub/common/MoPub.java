// Stand-in for the MoPub SDK's MoPub entry point (com.mopub.common), which no registry serves: initialization is local and finishes on the main looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static volatile boolean sdkInitialized;
    private static volatile PersonalInfoManager personalInfoManager;

    // The SDK finishes initializing after the call returns, then tells the listener on the main thread.
    public static void initializeSdk(Context context, final SdkConfiguration sdkConfiguration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
                sdkInitialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    // null until the SDK is initialized
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        return personalInfoManager != null && personalInfoManager.canCollectPersonalInformation();
    }
}
