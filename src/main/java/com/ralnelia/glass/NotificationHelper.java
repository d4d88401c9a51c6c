/*
 * Builds notifications, chiefly the one a foreground service shows while it runs.
 * getInstance(Context) creates the single instance and keeps that context, and the no-argument
 * getInstance returns null until then. createForegroundNotification builds a bare notification on
 * old platforms. Otherwise it makes a pending intent to FlashlightActivity and passes it to
 * createNotification. That method fills a Notification directly before API 11 and uses
 * Notification.Builder after, registering a minimum-importance channel on API 26 and later.
 */
package com.ralnelia.glass;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class NotificationHelper {

	private Notification createNotification(String title, String content,
			String ticker, long date, Uri sound, boolean hasVibrate,
			int priority, int smallIconResId, int largeIconId,
			PendingIntent intent) {
		final Notification notification;
		Logger.debug("createNotification(), title = " + title + ", content = "
				+ content + ", ticker = " + ticker + ", date = " + date
				+ ", sound uri = " + sound + ", pending intent = " + intent);
		// Before API 11 there is no Builder, so fields are set on the object itself and
		// auto-cancel is set by flag.
		if (Build.VERSION.SDK_INT < 11) {
			notification = new Notification();
			
			if (!TextUtils.isEmpty(ticker)) {
				notification.tickerText = ticker;
			}
			notification.icon = smallIconResId;
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// setLatestEventInfo is found and called by reflection. Any failure is caught and
			// ignored, so a notification is still returned.
			Class<?> cla = notification.getClass();
			try {
				@SuppressWarnings("rawtypes")
				Method method = cla
						.getMethod("setLatestEventInfo", Context.class,
								CharSequence.class, CharSequence.class,
								PendingIntent.class);
				@SuppressWarnings("unused")
				Object result = method.invoke(notification, context, title,
						null, intent);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}
			// An explicit sound takes priority. With none, hasVibrate turns on the default sound.
			// The same rule is repeated in the Builder branch.
			if (sound != null) {
				notification.sound = sound;
			} else if (hasVibrate) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		} else {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(smallIconResId);
			// On API 26 and later a channel with id "foreground", named after the title, is
			// registered on every call. Re-registering an existing id is allowed, and the builder
			// is bound to it.
			if (Build.VERSION.SDK_INT >= 26) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
						new NotificationChannel("foreground", title, NotificationManager.IMPORTANCE_MIN));
				builder.setChannelId("foreground");
			}

			// Ids of zero or less skip the large icon. The foreground caller passes -1.
			if (largeIconId > 0) {
				Bitmap largeIcon = BitmapFactory.decodeResource(
						context.getResources(), largeIconId);
				builder.setLargeIcon(largeIcon);
			}

			if (!TextUtils.isEmpty(ticker)) {
				builder.setTicker(ticker);
			}
			builder.setContentTitle(title);
			builder.setContentText(content);

			builder.setContentIntent(intent);
			builder.setAutoCancel(true);

			// A date of zero or less keeps the builder's default time. The foreground caller
			// passes -1.
			if (date > 0) {
				builder.setWhen(date);
			}

			if (sound != null) {
				builder.setSound(sound);
			}

			// setPriority is only called from API 16. Older builders ignore priority.
			if (Build.VERSION.SDK_INT >= 16) {
				builder.setPriority(priority);
			}

			notification = builder.getNotification();

			if (sound == null && hasVibrate) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}

		return notification;
	}

	private Context context;

	private NotificationHelper(Context context) {
		this.context = context;
	}

	private static NotificationHelper instance;

	/**
	 * Returns null until getInstance(Context) has run once. Callers such as WidgetService depend
	 * on that earlier call.
	 */
	public static NotificationHelper getInstance() {
		return instance;
	}

	/**
	 * Synchronized lazy creation. The first context passed is kept, and contexts in later calls
	 * are ignored.
	 */
	public static synchronized NotificationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationHelper(context);
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public Notification createForegroundNotification() {
		final Notification notification;
		// Below API 18 the notification has no icon, ticker or content. FLAG_NO_CLEAR stops it
		// being cleared by the user.
		if (Build.VERSION.SDK_INT < 18) {
			// Bare notification without any content
			notification = new Notification(0, null,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
		} else {
			Intent intent = new Intent(context, FlashlightActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls
			// instead of creating new ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification = createNotification(
					context.getString(R.string.app_name),
					context.getString(R.string.notification_foreground_content),
					null, -1, null, false, Notification.PRIORITY_MIN,
					R.drawable.ic_launcher, -1, pendingIntent);
		}
		return notification;
	}
}
