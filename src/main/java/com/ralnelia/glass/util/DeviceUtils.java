/*
 * Static helpers for point distance, display size and density, keyguard state, overlay permission,
 * a stored module flag and a preference-backed run counter. The keyguard manager and the display
 * density are fetched on first use and cached in static fields, so later calls reuse values taken
 * from the first context passed in.
 */
package com.ralnelia.glass.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.tormerio.commons.settings.PreferenceManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

public class DeviceUtils
{
	public static float distanceSquared(PointF p, PointF q)
	{
		// Squared, so callers compare it against squared thresholds without a square root. Points
		// (0,0) and (3,4) give 25.
		return (p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y);
	}

	public static int getStatusBarHeight(View view)
	{
		// Callers use this as the status bar height: the top of the visible frame of the window
		// holding the view.
		View localView = view.getRootView();
		Rect localRect = new Rect();
		localView.getWindowVisibleDisplayFrame(localRect);
		return localRect.top;
	}

	public static void startServiceSafely(Context context, Intent intent)
	{
		try
		{
			// Any exception from startService is swallowed, so a failure is silent.
			context.startService(intent);
			return;
		}
		catch (Exception localException)
		{
		}
	}

	public static void setChargingModuleEnabled(boolean enabled)
	{
		PreferenceManager.getInstance().setBoolean("PREFS_CHARGING_MODULE_ENABLED", enabled);
	}

	public static boolean isChargingModuleEnabled()
	{
			return PreferenceManager.getInstance().getBoolean("PREFS_CHARGING_MODULE_ENABLED", false);
	}

	private static KeyguardManager keyguardManager = null;
	private static Method isUpMethod;
	private static float cachedDensity = -1.0F;

	public static boolean isKeyguardLocked(Context context)
	{
		if (keyguardManager == null)
		{
			keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
		}
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	// Runs the task only while the counter stored under the key is below the limit.
	public static boolean runWithinLimit(Runnable task, String counterKey, int limit)
	{
		boolean bool = false;
		int count = PreferenceManager.getInstance().getInt(counterKey, 0);
		// The counter rises by one per run and is not reset here, so a limit of 3 runs the task on
		// the first three calls and then returns false. The increment comes before the task, so a
		// run that throws still counts.
		if (count < limit)
		{
			PreferenceManager.getInstance().setInt(counterKey, count + 1);
			task.run();
			bool = true;
		}
		return bool;
	}

	public static int[] getScreenSize(Context context, View view)
	{
		WindowManager localWindowManager = (WindowManager) context.getSystemService("window");
		// The height excludes the status bar as measured from the given view; the width is the raw
		// display width.
		return new int[] { localWindowManager.getDefaultDisplay().getWidth(),
				localWindowManager.getDefaultDisplay().getHeight() - getStatusBarHeight(view) };
	}

	public static float getDensity(Context context)
	{
		// After the first positive value is cached, later calls ignore the context.
		if (cachedDensity <= 0.0F)
		{
			WindowManager localWindowManager = (WindowManager) context.getSystemService("window");
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localWindowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
			cachedDensity = localDisplayMetrics.density;
		}
		return cachedDensity;
	}

	public static boolean canDrawOverlays(Context context)
	{
		// Below API 23 the permission is granted at install, so no check is made.
		if ((Build.VERSION.SDK_INT < 23) || (Settings.canDrawOverlays(context)))
		{
			return true;
		}
		return false;
	}

	static
	{
		try
		{
			isUpMethod = NetworkInterface.class.getDeclaredMethod("isUp", new Class[0]);
		}
		catch (Exception localException)
		{
		}
	}
}
