/*
 * Builds a permission name scoped to the app's package, which SessionEvents uses to restrict who
 * may send the session broadcasts.
 */
package net.vallara.ads.common.broadcast;

import android.content.Context;

public class PermissionNames {
    public static String getPermissionName(Context context) {
        return context.getPackageName() + ".permission.GOLDENEYE_SECURITY";
    }
}
