/*
 * Keeps the lock-screen floating icon in step with screen events and turns a tap on it into a
 * delayed launch of FlashlightActivity. The constructor registers a receiver for screen on, screen
 * off and user present, which refreshes the icon when overlays are allowed. A tap shows a hint
 * chosen from configuration by country, queues the launch after two seconds, queues an auto-close
 * check after a configured number of seconds, and queues an analytics event. Both delayed tasks
 * use the what codes 100 and 200 on the shared handler, so a repeated tap replaces them instead of
 * stacking them.
 */
package com.ralnelia.glass.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.FlashlightActivity;
import com.ralnelia.glass.util.DeviceUtils;
import com.ralnelia.glass.util.EventBatch;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LockScreenController
{
	private Context context;
	private FloatIconView lockScreenIcon;
	/**
	 * Bound to the constructing thread's looper. The toast, the delayed launch and the auto-close
	 * all run there.
	 */
	private Handler handler = new Handler();

	public LockScreenController(Context context)
	{
		this.context = context;
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.intent.action.SCREEN_ON");
		localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
		localIntentFilter.addAction("android.intent.action.USER_PRESENT");
		context.registerReceiver(this.screenReceiver, localIntentFilter);
		this.lockScreenIcon = new FloatIconView(this.context);
		this.lockScreenIcon.setListener(new FloatIconView.ClickListener()
		{
			public void onIconClick()
			{
				Logger.info("onClick()");
				showHintToast();
				handler.removeMessages(100);
				Message localMessage = Message.obtain(handler, launchActivityTask);
				localMessage.what = 100;
				handler.sendMessageDelayed(localMessage, 2000L);
				handler.removeMessages(200);
				localMessage = Message.obtain(handler, autoCloseTask);
				localMessage.what = 200;
				// The configured value is in seconds, so 30 posts the auto-close 30000 ms after
				// the tap.
				handler.sendMessageDelayed(localMessage,
						ConfigManager.getInteger(new String[] { "Application", "LockScreenWidget", "AutoCloseTimeUnderLockScreen" }) * 1000);
				EventBatch localEventBatch = new EventBatch();
				localEventBatch.recordEvent("LockScreenIcon_Clicked", null, null);
				// The event is only added to the shared queue; EventBatch.flushAll sends it later.
				localEventBatch.commitPending();
			}
		});
		this.lockScreenIcon.refreshVisibility();
	}

	private void showHintToast()
	{
		this.handler.post(new Runnable()
		{
			public void run()
			{
				String hint = null;
				try
				{
					hint = getHintText();
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
				// A failed lookup or an empty label falls back to the built-in string resource.
				if (TextUtils.isEmpty(hint))
				{
					hint = context.getString(R.string.float_label_content);
				}
				ToastWindow.makeText(context, hint).show();
			}
		});
	}

	// Picks the hint label configured for the device's country, else the default one.
	private String getHintText()
	{
		List regionalHints = ConfigManager.getList("Application", "LockScreenWidget", "LockScreenHint", "Regional");
		String str1;
		if ((regionalHints == null) || (regionalHints.isEmpty()))
		{
			str1 = ConfigManager.getString("Application", "LockScreenWidget", "LockScreenHint", "Default", "HintLabel");
		}
		else
		{
			// The device's country code in upper case, for example "US". It must appear exactly in
			// an entry's Regions list.
			str1 = Locale.getDefault().getCountry().toUpperCase();
			Iterator localIterator = regionalHints.iterator();
			while (localIterator.hasNext())
			{
				Map regionalHint = (Map) localIterator.next();
				List regions = (List) regionalHint.get("Regions");
				if ((regions != null) && (!regions.isEmpty()) && (regions.contains(str1.trim())))
				{
					// The first matching entry wins. A missing HintLabel yields null, which the
					// caller replaces with the resource string.
					return (String) regionalHint.get("HintLabel");
				}
			}
			return ConfigManager.getString("Application", "LockScreenWidget", "LockScreenHint", "Default", "HintLabel");
		}
		return str1;
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (("android.intent.action.SCREEN_OFF".equals(intent.getAction()))
					|| ("android.intent.action.USER_PRESENT".equals(intent.getAction()))
					|| ("android.intent.action.SCREEN_ON".equals(intent.getAction())))
			{
				// Without overlay permission, the icon is left as it is.
				if (DeviceUtils.canDrawOverlays(context))
				{
					lockScreenIcon.refreshVisibility();
				}
			}
		}
	};
	private Runnable launchActivityTask = new Runnable()
	{
		public void run()
		{
			Intent localIntent = new Intent(context, FlashlightActivity.class);
			// NEW_TASK allows the launch from a non-activity context. SINGLE_TOP with CLEAR_TOP
			// reuses an existing instance instead of stacking a new one.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(localIntent);
		}
	};
	/**
	 * If the device is still locked when this fires, it broadcasts the finish action. If the
	 * device was unlocked in the meantime, it records an opened-from-lockscreen event and sends it
	 * immediately.
	 */
	private Runnable autoCloseTask = new Runnable()
	{
		public void run()
		{
			if (DeviceUtils.isKeyguardLocked(context))
			{
				context.sendBroadcast(new Intent("action_finish_flash_light"));

			}
			else
			{
				EventBatch eb = new EventBatch();
				eb.recordEvent("app_opened_from_lockscreen", null, null);
				eb.flush();
			}
		}
	};
}
