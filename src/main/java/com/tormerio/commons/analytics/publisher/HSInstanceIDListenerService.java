/*
 * When the instance ID token is refreshed, gets a new GCM token for the sender ID read from
 * configuration and gives it to AppsFlyer as the uninstall token. Any failure is caught and
 * logged, and nothing retries it.
 */
package com.tormerio.commons.analytics.publisher;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.settings.Logger;

public class HSInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String senderId = ConfigManager.getString("libFramework", "Push", "SenderID");
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            String token = instanceID.getToken(senderId, "GCM", null);
            // A null token is not passed on.
            if (token != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        } catch (Throwable e) {
            Logger.error("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token." + e);
        }
    }
}
