package net.vallara.common.permission;

import android.content.Context;

/**
 * Names of App-specific protected permission names.
 */
public class PermissionNames {

	/**
	 * The package name is the prefix, so each app that uses this gets its own permission string.
	 */
	public static String getSecurityPermission(Context context) {
		return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
	}

}
