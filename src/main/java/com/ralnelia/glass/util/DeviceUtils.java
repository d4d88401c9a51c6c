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
		return (p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y);
	}

	public static int getStatusBarHeight(View paramView)
	{
		View localView = paramView.getRootView();
		Rect localRect = new Rect();
		localView.getWindowVisibleDisplayFrame(localRect);
		return localRect.top;
	}

	public static void startServiceSafely(Context paramContext, Intent paramIntent)
	{
		try
		{
			paramContext.startService(paramIntent);
			return;
		}
		catch (Exception localException)
		{
		}
	}

	public static void setChargingModuleEnabled(boolean paramBoolean)
	{
		PreferenceManager.getInstance().setBoolean("PREFS_CHARGING_MODULE_ENABLED", paramBoolean);
	}

	public static boolean isChargingModuleEnabled()
	{
			return PreferenceManager.getInstance().getBoolean("PREFS_CHARGING_MODULE_ENABLED", false);
	}

	private static KeyguardManager keyguardManager = null;
	private static Method isUpMethod;
	private static float cachedDensity = -1.0F;

	public static boolean isKeyguardLocked(Context paramContext)
	{
		if (keyguardManager == null)
		{
			keyguardManager = (KeyguardManager) paramContext.getSystemService("keyguard");
		}
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	// Runs the task only while the counter stored under the key is below the limit.
	public static boolean runWithinLimit(Runnable paramRunnable, String paramString, int paramInt)
	{
		boolean bool = false;
		int count = PreferenceManager.getInstance().getInt(paramString, 0);
		if (count < paramInt)
		{
			PreferenceManager.getInstance().setInt(paramString, count + 1);
			paramRunnable.run();
			bool = true;
		}
		return bool;
	}

	public static int[] getScreenSize(Context paramContext, View paramView)
	{
		WindowManager localWindowManager = (WindowManager) paramContext.getSystemService("window");
		return new int[] { localWindowManager.getDefaultDisplay().getWidth(),
				localWindowManager.getDefaultDisplay().getHeight() - getStatusBarHeight(paramView) };
	}

	public static float getDensity(Context paramContext)
	{
		if (cachedDensity <= 0.0F)
		{
			WindowManager localWindowManager = (WindowManager) paramContext.getSystemService("window");
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localWindowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
			cachedDensity = localDisplayMetrics.density;
		}
		return cachedDensity;
	}

	public static boolean canDrawOverlays(Context paramContext)
	{
		if ((Build.VERSION.SDK_INT < 23) || (Settings.canDrawOverlays(paramContext)))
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
