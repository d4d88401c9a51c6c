/*
 * Runs config-defined alerts through a static queue. prepare() fills the queue with the names of
 * configured alerts whose done flag is not set in preferences. flush() takes one name when an
 * activity is current and nothing is showing, then builds its title, message and parallel lists of
 * button titles and listeners. It hands these to the installed handler, or shows an AlertDialog
 * when there is no handler or the handler declines. showing stays set until a button is clicked,
 * so each flush shows at most one alert; postpone() empties the queue.
 */
package com.tormerio.app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.app.framework.ApplicationState;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.settings.PreferenceManager;

import net.vallara.ads.common.concurrent.MapValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the alerts the config defines under Application.Alerts: each has a Title, a Message and Buttons; a button
 * with a Url opens it and ends the alert for good, the others leave it for a later session.
 */
public class AlertManager {

    /**
     * The alert name is appended to this prefix to form the per-alert done flag, which only a
     * button with a Url sets.
     */
    private static final String PREF_KEY_DONE_PREFIX = "hs.app.alerts.done.";

    /**
     * Return true when the handler displayed the alert itself; false makes flush fall back to the
     * default dialog. The i-th listener belongs to the i-th button title.
     */
    public interface AlertHandler {
        boolean handle(Activity activity, String alertName, String title, String message,
                       List<String> buttonTitles, List<DialogInterface.OnClickListener> buttonListeners);
    }

    private static final List<String> preparedAlerts = new ArrayList<>();
    private static AlertHandler handler;
    /**
     * Set while an alert is on screen and cleared by any button click; flush does nothing while it
     * is set.
     */
    private static boolean showing;

    public static void prepare() {
        preparedAlerts.clear();
        Map<String, ?> alerts = MapValues.getMap(ConfigManager.getConfigMap(), "Application", "Alerts");
        if (alerts != null) {
            for (String alertName : alerts.keySet()) {
                // Skipping done alerts means an alert whose Url button was clicked is never queued
                // again.
                if (!PreferenceManager.getInstance().readBoolean(PREF_KEY_DONE_PREFIX + alertName, false)) {
                    preparedAlerts.add(alertName);
                }
            }
        }
    }

    public static void postpone() {
        preparedAlerts.clear();
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void setHandler(AlertHandler alertHandler) {
        handler = alertHandler;
    }

    public static void flush() {
        final Activity activity = ApplicationState.getCurrentActivity();
        // In all three cases the queue is left untouched, so a later flush can still show the next
        // alert.
        if (activity == null || showing || preparedAlerts.isEmpty()) {
            return;
        }
        // The name is removed before showing, so an alert closed with a button that has no Url
        // returns only after the next prepare().
        final String alertName = preparedAlerts.remove(0);
        Map<String, ?> alert = MapValues.getMap(ConfigManager.getConfigMap(), "Application", "Alerts", alertName);
        String title = MapValues.getString(alert, "", "Title");
        String message = MapValues.getString(alert, "", "Message");
        List<String> buttonTitles = new ArrayList<>();
        List<DialogInterface.OnClickListener> buttonListeners = new ArrayList<>();
        List<?> buttons = MapValues.getList(alert, "Buttons");
        // A missing Buttons list gives an alert with no buttons; each entry is cast to a map.
        for (Object button : buttons != null ? buttons : new ArrayList<>()) {
            final Map<String, ?> buttonConfig = (Map<String, ?>) button;
            buttonTitles.add(MapValues.getString(buttonConfig, "", "Title"));
            buttonListeners.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Every button clears showing; only a button with a Url also sets the done
                    // flag and opens the link in a viewer.
                    showing = false;
                    String url = MapValues.getStringOrNull(buttonConfig, "Url");
                    if (url != null) {
                        PreferenceManager.getInstance().commitBoolean(PREF_KEY_DONE_PREFIX + alertName, true);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            });
        }
        showing = true;
        if (handler == null || !handler.handle(activity, alertName, title, message, buttonTitles, buttonListeners)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setCancelable(false);
            // The default dialog uses the first button as positive and the second as negative; any
            // further buttons are not shown.
            if (buttonTitles.size() > 0) {
                builder.setPositiveButton(buttonTitles.get(0), buttonListeners.get(0));
            }
            if (buttonTitles.size() > 1) {
                builder.setNegativeButton(buttonTitles.get(1), buttonListeners.get(1));
            }
            builder.show();
        }
    }
}
