/*
 * Starts an activity from the given context and prints the stack trace instead of throwing when no
 * activity can handle the intent.
 */
package com.selvivo.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IntentLauncher {

    public static void launch(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
