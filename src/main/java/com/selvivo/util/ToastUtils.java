/*
 * Shows short or custom-length toasts from a string resource or text, with the message centred.
 * Every call posts to the main handler, so callers on any thread share one Toast instance that is
 * created on first use and then updated.
 */
package com.selvivo.util;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.AppFramework;

import net.vallara.ads.common.concurrent.ThreadHandlers;

public class ToastUtils {
    /**
     * Shared by all calls, so each new message replaces the text of the toast currently showing
     * rather than stacking another toast.
     */
    private static Toast toast;

    public static void showToast(int resourceId){
        showToast(resourceId, Toast.LENGTH_SHORT);
    }
    public static void showToast(int resourceId, int duration){
        showToast(AppFramework.getContext().getString(resourceId), duration);
    }

    public static void showToast(final String message, final int duration){
        // The toast is created and shown on the main thread, whatever thread calls this method.
        ThreadHandlers.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(toast == null){
                        toast = Toast.makeText(AppFramework.getContext(), message, duration);
                        // The centring is done only once, when the toast is created. Toasts whose
                        // view has no android.R.id.message TextView keep the default gravity.
                        TextView textView = ((TextView) toast.getView().findViewById(android.R.id.message));
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }
                    }
                    // The text and duration are set on every call because the toast is reused, so
                    // values from makeText apply only to the first call.
                    toast.setText(message);
                    toast.setDuration(duration);
                    toast.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
