/*
 * Wraps a PreferenceStore behind typed get, read, set and commit methods, each of which forwards
 * straight to the wrapped store. getInstance returns one shared object held in InstanceHolder. On
 * every call, before returning, it re-points that object at the default store for the given
 * context, while holding a lock on the object. createWithName instead returns a new, unshared
 * object bound to a named store. registerObserver passes a content observer for one key of a named
 * store to PreferenceStore, using the framework's app context.
 */
package com.tormerio.commons.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.tormerio.app.framework.AppFramework;

import net.vallara.common.preference.PreferenceStore;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PreferenceManager {

	private PreferenceStore preferences;

	private PreferenceManager() {
	}

	/**
	 * Uses the framework's app context, so callers need no Context of their own.
	 */
	public static PreferenceManager getInstance() {
		initialize(AppFramework.getAppContext());
		return PreferenceManager.InstanceHolder.instance;
	}

	public static PreferenceManager getInstance(Context context) {
		initialize(context);
		return PreferenceManager.InstanceHolder.instance;
	}

	/**
	 * Builds a new wrapper on every call, so two calls with the same name do not share an object.
	 */
	public static PreferenceManager createWithName(Context context, String name) {
		PreferenceManager preferenceManager = new PreferenceManager();
		preferenceManager.preferences = PreferenceStore.getInstance(context, name);
		return preferenceManager;
	}

	public static void registerObserver(ContentObserver observer, String prefName, String key) {
		PreferenceStore.registerObserver(AppFramework.getAppContext(), observer, prefName, key);
	}

	private static void initialize(Context context) {
		// Touching InstanceHolder.instance triggers the holder class's initialisation, so the
		// singleton already exists when it is used as the lock and assigned a store.
		synchronized (InstanceHolder.instance) {
			InstanceHolder.instance.preferences = PreferenceStore.getDefault(context);
		}
	}

	/**
	 * Holder idiom: the instance is created when InstanceHolder is first used, and class
	 * initialisation guarantees it is created only once.
	 */
	private static class InstanceHolder {
		private static final PreferenceManager instance = new PreferenceManager();
	}

	public float getFloat(String key, float defVal) {
		return this.preferences.getFloat(key, defVal);
	}

	public int getInt(String key, int defVal) {
		return this.preferences.getInt(key, defVal);
	}

	public long getLong(String key, long defVal) {
		return this.preferences.getLong(key, defVal);
	}

	public String getString(String key, String defVal) {
		return this.preferences.getString(key, defVal);
	}

	public boolean contains(String key) {
		return this.preferences.contains(key);
	}

	public boolean getBoolean(String key, boolean defVal) {
		return preferences.getBoolean(key, defVal);
	}

	public int readInt(String key, int defVal) {
		return this.preferences.readInt(key, defVal);
	}

	public long readLong(String key, long defVal) {
		return this.preferences.readLong(key, defVal);
	}

	public String readString(String key, String defVal) {
		return this.preferences.readString(key, defVal);
	}

	public void setFloat(String key, final float value) {
		this.preferences.setFloat(key, value);
	}

	public boolean readBoolean(String key, boolean defVal) {
		return preferences.readBoolean(key, defVal);
	}

	public void setInt(String key, int value) {
		this.preferences.setInt(key, value);
	}

	public void setLong(String key, long value) {
		this.preferences.setLong(key, value);
	}

	public void setString(String key, String value) {
		this.preferences.setString(key, value);
	}

	public void setBoolean(String key, boolean value) {
		preferences.setBoolean(key, value);
	}

	public void commitInt(String key, final int value) {
		this.preferences.commitInt(key, value);
	}

	public void commitLong(String key, final long value) {
		this.preferences.commitLong(key, value);
	}

	public void commitString(String key, final String value) {
		this.preferences.commitString(key, value);
	}

	public void commitBoolean(String key, boolean value) {
		preferences.commitBoolean(key, value);
	}

}
