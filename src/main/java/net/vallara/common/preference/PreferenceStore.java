/*
 * Wraps one SharedPreferences file opened in private mode. The get and read methods return the
 * stored value or the given default. The set methods write with apply, and the commit methods
 * write with commit. registerObserver forwards changes of a single key to a ContentObserver.
 * Android returns the same SharedPreferences object for a name within a process, so separate
 * wrappers of one name see each other's writes at once.
 */
package net.vallara.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A named SharedPreferences file: get and read return the stored value, set applies, commit writes at once.
 */
public class PreferenceStore {

    /**
     * Holds a strong reference to every listener that registerObserver makes. SharedPreferences
     * keeps its listeners only weakly, so an anonymous listener would otherwise be
     * garbage-collected and stop firing. Nothing removes entries from this list.
     */
    private static final List<SharedPreferences.OnSharedPreferenceChangeListener> observers = new ArrayList<>();

    private final SharedPreferences preferences;

    private PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferenceStore getInstance(Context context, String name) {
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static PreferenceStore getDefault(Context context) {
        // Uses the same file name as PreferenceManager's default preferences: a package
        // com.example.app reads com.example.app_preferences.
        return getInstance(context, context.getPackageName() + "_preferences");
    }

    public static void registerObserver(Context context, final ContentObserver observer, String prefName, final String key) {
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
                // key must not be null. On Android 11 or later, a clear() reports a null
                // changedKey, which never matches, so clearing the file sends no notification.
                if (key.equals(changedKey)) {
                    observer.dispatchChange(false, null);
                }
            }
        };
        observers.add(listener);
        // Changes made in this process through any store of the same name reach the listener;
        // writes from other processes do not.
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Each getter throws ClassCastException when the key holds a value of another type; the
     * default is returned only when the key is absent.
     */
    public float getFloat(String key, float defVal) {
        return preferences.getFloat(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return preferences.getInt(key, defVal);
    }

    public long getLong(String key, long defVal) {
        return preferences.getLong(key, defVal);
    }

    public String getString(String key, String defVal) {
        return preferences.getString(key, defVal);
    }

    public boolean getBoolean(String key, boolean defVal) {
        return preferences.getBoolean(key, defVal);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public int readInt(String key, int defVal) {
        return getInt(key, defVal);
    }

    public long readLong(String key, long defVal) {
        return getLong(key, defVal);
    }

    public String readString(String key, String defVal) {
        return getString(key, defVal);
    }

    public boolean readBoolean(String key, boolean defVal) {
        return getBoolean(key, defVal);
    }

    /**
     * apply updates the in-memory values at once and writes the file in the background, so a
     * following get already sees the new value.
     */
    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * commit blocks the calling thread until the file is written, and its success flag is not
     * passed back to the caller.
     */
    public void commitInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void commitLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void commitString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void commitBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
