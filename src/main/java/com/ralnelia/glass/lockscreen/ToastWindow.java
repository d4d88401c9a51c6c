/*
 * Shows a short message in a non-focusable, non-touchable overlay window for a configured time,
 * then removes it. makeText inflates the layout and reads the display time from configuration.
 * show works out gravity and offsets, adds the window, and posts its removal on the handler
 * created with the instance.
 */
package com.ralnelia.glass.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tormerio.commons.config.ConfigManager;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.util.DeviceUtils;

public class ToastWindow
{
	/**
	 * -1 means unset, in which case show uses x=0 and the toast_y_offset dimension for y. Other
	 * values are in dp and are scaled by density.
	 */
	private int offsetX = -1;
	private int offsetY = -1;
	private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	/**
	 * Milliseconds. HintDisplayTime is read in seconds, so 2.5 becomes 2500.
	 */
	private int duration;

	private View view;
	private Handler handler;
	private final WindowManager.LayoutParams params;

	public ToastWindow()
	{
		// Binds removal to the creating thread's looper, so makeText needs a thread with a looper.
		this.handler = new Handler();
		this.params = new WindowManager.LayoutParams();
		this.params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		this.params.format = PixelFormat.TRANSLUCENT;
		this.params.windowAnimations = android.R.style.Animation_Toast;
		this.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		this.params.setTitle("Toast");
		// Touches pass through the window, and keep-screen-on holds the display awake while the
		// message shows.
		this.params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
	}

	public static ToastWindow makeText(Context context, CharSequence text)
	{
		ToastWindow toast = new ToastWindow();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View view = inflater.inflate(R.layout.float_window_toast, null);
		((TextView) view.findViewById(R.id.message)).setText(text);
		toast.view = view;
		toast.duration = ((int) (1000.0F * ConfigManager.getFloat("Application", "LockScreenWidget",
				"HintDisplayTime")));
		return toast;
	}

	public void show()
	{
		// Prefers the application context for the window manager, falling back to the view's own
		// context when that is null.
		Context localContext = this.view.getContext().getApplicationContext();
		if (localContext == null)
		{
			localContext = this.view.getContext();
		}
		final WindowManager localWindowManager = (WindowManager) localContext.getSystemService("window");
		this.params.gravity = this.gravity;
		// A fill gravity needs a weight of 1 to stretch the window along that axis.
		if ((this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL)
		{
			this.params.horizontalWeight = 1.0F;
		}
		if ((this.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL)
		{
			this.params.verticalWeight = 1.0F;
		}
		this.params.x = (-1 == this.offsetX ? 0 : (int) (this.offsetX * DeviceUtils.getDensity(localContext)));
		this.params.y = (-1 == this.offsetY ? localContext.getResources().getDimensionPixelSize(
				R.dimen.toast_y_offset) : (int) (this.offsetY * DeviceUtils.getDensity(localContext)));
		localWindowManager.addView(this.view, this.params);
		// Removal is timed from the moment the window is added.
		this.handler.postDelayed(new Runnable()
		{
			public void run()
			{
				localWindowManager.removeView(ToastWindow.this.view);
			}
		}, this.duration);
	}
}
