/*
 * Collects typed values into an Android Bundle and arbitrary objects into a separate map, keeping
 * values a Bundle cannot hold apart under their own keys. Nothing in this class reads either
 * container back.
 */
package net.vallara.common.utils;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class BundleBuilder {

	private final Bundle bundle;
	private final java.util.Map<String, Object> objectParams;

	public BundleBuilder() {
		bundle = new Bundle();
		objectParams = new ArrayMap<>();
	}

	public void putInt(String key, int value) {
		bundle.putInt(key, value);
	}

	public void putObject(String objectKey, Object value) {
		objectParams.put(objectKey, value);
	}

	public void putString(String key, String value) {
		bundle.putString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		bundle.putBoolean(key, value);
	}
}
