package net.vallara.ads.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ProcessNameUtils;

/**
 * Shared preferences manager
 */
public class PrefsManager {

    private static final String tag = PrefsManager.class.getSimpleName();

    /**
     * Created lazily on first use and then shared by every getInstance call.
     */
    private static PrefsManager instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsManager(Context context) {
        // The file name includes the process name, so each process of the app keeps its own
        // preferences.
        prefs = context.getSharedPreferences("goldeneye_pre_" + ProcessNameUtils.getProcessName(context), Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Opens a separate file named by the slot id; AppContext must already hold a context.
     */
    private PrefsManager(String slotID) {
        prefs = AppContext.getContext().getSharedPreferences(slotID, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Retrieve the shared instance
     *
     * @return The instance
     */
    public static PrefsManager getInstance() {
        if (instance == null) {
            synchronized (PrefsManager.class) {
                // Checked again inside the lock so that concurrent first calls create only one
                // instance.
                if (instance == null) {
                    instance = new PrefsManager(AppContext.getContext());
                }
            }
        }
        return instance;
    }


    /**
     * Not cached: each call makes a new manager, though managers for the same slot id read and
     * write the same file.
     */
    public static PrefsManager open(String slotID) {
        return new PrefsManager(slotID);
    }

    /**
     * Retrieve an int value from the preferences
     *
     * @param key          Key of the int value in the preferences.
     * @param defaultValue Default value.
     * @return The value, or default value if not found.
     */
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Retrieve an String value from the preferences
     *
     * @param key          Key of the value in the preferences.
     * @param defaultValue Default value.
     * @return The value, or default value if not found.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Erase all values in the preferences
     */
    public void clear() {
        // A single editor is reused for every write; apply updates the in-memory values at once
        // and writes to disk in the background.
        editor.clear().apply();
    }

    /**
     * Save the int value to preferences.
     *
     * @param key   The key.
     * @param value The value.
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    /**
     * Save the String value to preferences.
     *
     * @param key   The key.
     * @param value The value.
     */
    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }
}
