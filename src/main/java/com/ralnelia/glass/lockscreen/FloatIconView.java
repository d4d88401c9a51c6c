/*
 * Shows a draggable image as a floating overlay window while the keyguard is locked and a
 * preference enables it, and reports taps to a ClickListener. A touch listener tells taps from
 * drags by comparing squared distance with a density-scaled threshold, and it moves the window
 * with updateViewLayout during a drag. On release after a drag, it animates the icon to the nearer
 * side edge and saves that point in shared preferences. The constructor restores the saved point,
 * refreshVisibility adds or removes the window, and onLayout re-applies the position when the
 * display size changes. Points held in position are icon centres, which are converted to top-left
 * corners for layout.
 */
package com.ralnelia.glass.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.util.DeviceUtils;

public class FloatIconView extends ImageView
{
	/**
	 * Holds the display size minus the status bar. It stays zero until attachOrUpdate or onLayout
	 * fills it, and screenWidth decides which edge a released icon snaps to.
	 */
	private int screenWidth;
	private int screenHeight;
	private WindowManager windowManager;
	/**
	 * Set only after addView succeeds. While it is false, moveTo and onLayout leave the window
	 * alone.
	 */
	private boolean attached;
	private WindowManager.LayoutParams layoutParams;
	private ClickListener listener;
	private PointF position = new PointF();
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		// Compared with distanceSquared results, so it scales with density squared. At density 2
		// it is 1600, meaning a move beyond 40 pixels counts as a drag.
		private final float touchSlop = 400.0F * DeviceUtils.getDensity(FloatIconView.this.getContext())
				* DeviceUtils.getDensity(FloatIconView.this.getContext());
		// Cleared while animateBack runs on its worker thread and set back there. It is volatile
		// so that onTouch on the UI thread sees the change.
		private volatile boolean enabled = true;
		private float downX;
		private float downY;
		private float rawDownX;
		private float rawDownY;
		private boolean dragging;
		private boolean clickHandled;

		// Runs after every up and cancel, even when onActionUp throws, so the next gesture starts
		// from zero with the normal image restored.
		private void resetState()
		{
			this.downX = 0.0F;
			this.downY = 0.0F;
			this.rawDownX = 0.0F;
			this.rawDownY = 0.0F;
			this.dragging = false;
			this.clickHandled = false;
			FloatIconView.this.setImageResource(R.drawable.float_icon_lockscreen_normal);
		}

		private void notifyClick(PointF clickPosition)
		{
			if (FloatIconView.this.listener != null)
			{
				FloatIconView.this.listener.onIconClick();
			}
		}

		// Slides the icon to the screen edge in five steps; touches are ignored meanwhile.
		private void animateBack(final PointF from, final PointF to)
		{
			this.enabled = false;
			new Thread(new Runnable()
			{
				public void run()
				{
					int steps = 5;
					// Each step covers one fifth of the distance. Going from x=300 to x=0, the
					// posted points are 300, 240, 180, 120 and 60, then the final 0, over about
					// 200 ms.
					float stepX = (to.x - from.x) / steps;
					float stepY = (to.y - from.y) / steps;
					for (int j = 0; j < steps; j++)
					{
						try
						{
							Thread.sleep(40L);
						}
						catch (InterruptedException localInterruptedException)
						{
							localInterruptedException.printStackTrace();
						}
						final float x = from.x + j * stepX;
						final float y = from.y + j * stepY;
						// Window updates belong on the view's thread, so each point is posted
						// there instead of being applied from the worker.
						FloatIconView.this.post(new Runnable()
						{
							public void run()
							{
								FloatIconView.this.moveTo(x, y);
							}
						});
					}
					FloatIconView.this.post(new Runnable()
					{
						public void run()
						{
							FloatIconView.this.moveTo(to.x, to.y);
						}
					});
					// Touches are accepted again once the last move is queued, which may be before
					// that move has run.
					enabled = true;
				}
			}).start();
		}

		// Keeps both the touch offset inside the view and the raw screen point. Later steps
		// subtract the offset to find where the icon itself sits.
		private void onActionDown(MotionEvent event)
		{
			this.downX = event.getX();
			this.downY = event.getY();
			this.rawDownX = event.getRawX();
			this.rawDownY = event.getRawY();
			this.dragging = false;
			this.clickHandled = false;
			FloatIconView.this.setImageResource(R.drawable.float_icon_lockscreen_pressed);
		}

		private void onActionMove(MotionEvent event)
		{
			float d = DeviceUtils.distanceSquared(new PointF(this.rawDownX, this.rawDownY),
					new PointF(event.getRawX(), event.getRawY()));
			// The centre is the raw finger point, minus the offset inside the icon, plus half the
			// icon's size, then shifted up by the status bar height to match overlay coordinates.
			FloatIconView.this.position.x = (event.getRawX() - this.downX + FloatIconView.this.getWidth() / 2);
			FloatIconView.this.position.y = (event.getRawY() - this.downY + FloatIconView.this.getHeight() / 2
					- DeviceUtils.getStatusBarHeight(FloatIconView.this));
			// Once dragging starts it stays on for the rest of the gesture, so the icon keeps
			// following the finger even back inside the threshold.
			if ((this.dragging) || (d > this.touchSlop))
			{
				FloatIconView.this.moveTo(FloatIconView.this.position.x, FloatIconView.this.position.y);
				this.dragging = true;
			}
		}

		private void onActionUp(MotionEvent event)
		{
			if (!this.clickHandled)
			{
				this.clickHandled = true;
				// A release closer than the threshold to the down point counts as a tap. The icon
				// goes back to where it was at touch-down and the listener is called.
				if (DeviceUtils.distanceSquared(new PointF(this.rawDownX, this.rawDownY),
						new PointF(event.getRawX(), event.getRawY())) < this.touchSlop)
				{
					FloatIconView.this.position.x = (this.rawDownX - this.downX + FloatIconView.this.getWidth() / 2);
					FloatIconView.this.position.y = (this.rawDownY - this.downY + FloatIconView.this.getHeight() / 2
							- DeviceUtils.getStatusBarHeight(FloatIconView.this));
					FloatIconView.this.moveTo(FloatIconView.this.position.x, FloatIconView.this.position.y);
					notifyClick(FloatIconView.this.position);
				}
				else
				{
					PointF releasePoint = new PointF(
							event.getRawX() - event.getX() + FloatIconView.this.getWidth() / 2,
							event.getRawY() - event.getY() + FloatIconView.this.getHeight() / 2
									- DeviceUtils.getStatusBarHeight(FloatIconView.this));
					int[] screenSize = DeviceUtils.getScreenSize(FloatIconView.this.getContext(), FloatIconView.this);
					// The icon snaps to x=0 if its centre is in the left half, and to the display
					// width otherwise; y is kept. With screenWidth 1080, a release at x=600 ends
					// at 1080.
					FloatIconView.this.position.x = (releasePoint.x <= FloatIconView.this.screenWidth / 2 ? 0 : screenSize[0]);
					FloatIconView.this.position.y = releasePoint.y;
					animateBack(releasePoint, FloatIconView.this.position);
					// The stored point is the snapped edge target, so the constructor later
					// restores the icon at that edge.
					SharedPreferences.Editor localEditor = FloatIconView.this.getContext()
							.getSharedPreferences(FloatIconView.this.getContext().getPackageName(), 0).edit();
					localEditor.putFloat("pref_float_icon_poistion_x", FloatIconView.this.position.x);
					localEditor.putFloat("pref_float_icon_poistion_y", FloatIconView.this.position.y);
					localEditor.commit();
				}
				FloatIconView.this.setImageResource(R.drawable.float_icon_lockscreen_normal);
			}
		}

		// Always returns true, so the view consumes the whole gesture. While an edge animation
		// runs, every event is dropped, including up.
		public boolean onTouch(View view, MotionEvent event)
		{
			if (this.enabled)
			{
				switch (event.getAction())
				{
				default:
					break;
				case MotionEvent.ACTION_DOWN:
					onActionDown(event);
					break;
				case MotionEvent.ACTION_MOVE:
					onActionMove(event);
					break;
				case MotionEvent.ACTION_UP:
					try
					{
						onActionUp(event);
					}
					finally
					{
						resetState();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					resetState();
					break;
				}
			}
			return true;
		}
	};

	public FloatIconView(Context context)
	{
		super(context);
		this.windowManager = ((WindowManager) getContext().getSystemService("window"));
		this.layoutParams = createLayoutParams();
		setOnTouchListener(this.touchListener);
		SharedPreferences localSharedPreferences = context
				.getSharedPreferences(context.getPackageName(), 0);
		this.position.x = localSharedPreferences.getFloat("pref_float_icon_poistion_x", -1000000.0F);
		this.position.y = localSharedPreferences.getFloat("pref_float_icon_poistion_y", -1000000.0F);
		// The -1000000 default marks a point that was never saved. In that case the icon starts at
		// the right edge, 19% down the usable height: a height of 1920 gives y ≈ 365.
		if ((-1000000.0F == this.position.x) || (-1000000.0F == this.position.y))
		{
			int[] screenSize = DeviceUtils.getScreenSize(getContext(), this);
			this.position.x = screenSize[0];
			this.position.y = (screenSize[1] * 0.19F);
		}
		setImageResource(R.drawable.float_icon_lockscreen_normal);
	}

	/**
	 * Turns a centre into the top-left corner that TOP|LEFT gravity uses. A centre of 540 with a
	 * 100-pixel-wide icon gives x=490.
	 */
	private void moveTo(float x, float y)
	{
		if (this.attached)
		{
			this.layoutParams.x = ((int) (x - getWidth() / 2));
			this.layoutParams.y = ((int) (y - getHeight() / 2));
			WindowManager localWindowManager = (WindowManager) getContext().getSystemService("window");
			localWindowManager.updateViewLayout(this, this.layoutParams);
		}
	}

	/**
	 * Fills the cached size if it is missing, then places the window from position. A failed
	 * addView is swallowed, so attached stays false and a later refreshVisibility tries again.
	 */
	private void attachOrUpdate()
	{
		if ((this.screenWidth <= 0) || (this.screenHeight <= 0))
		{
			int[] screenSize = DeviceUtils.getScreenSize(getContext(), this);
			this.screenWidth = screenSize[0];
			this.screenHeight = screenSize[1];
		}
		this.layoutParams.x = ((int) this.position.x - getWidth() / 2);
		this.layoutParams.y = ((int) this.position.y - getHeight() / 2);
		if (this.attached)
		{
			this.windowManager.updateViewLayout(this, this.layoutParams);
		}
		else
		{
			try
			{
				this.windowManager.addView(this, this.layoutParams);
				this.attached = true;
			}
			catch (Exception localException)
			{
			}
		}
	}

	private WindowManager.LayoutParams createLayoutParams()
	{
		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Not-focusable and not-touch-modal let touches outside the icon reach the windows beneath
		// it.
		localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.format = PixelFormat.TRANSLUCENT;
		localLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return localLayoutParams;
	}

	/**
	 * The icon is shown only while the keyguard is locked and the preference is on; otherwise it
	 * is removed at once. An icon that is already attached is left where it is.
	 */
	public void refreshVisibility()
	{
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getPackageName(), 0);
		if ((DeviceUtils.isKeyguardLocked(getContext()))
				&& (sharedPreferences.getBoolean("pref_lock_screen_float_icon_on", false)))
		{
			if (!this.attached)
			{
				attachOrUpdate();
			}
		}
		else if (this.attached)
		{
			this.windowManager.removeViewImmediate(this);
			this.attached = false;
		}
	}

	/**
	 * When the display size minus the status bar differs from the cached values, for example after
	 * rotation, it updates the cache and re-applies position.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (this.attached)
		{
			int width = this.windowManager.getDefaultDisplay().getWidth();
			int height = this.windowManager.getDefaultDisplay().getHeight() - DeviceUtils.getStatusBarHeight(this);
			if ((this.screenWidth != width) || (this.screenHeight != height))
			{
				this.screenWidth = width;
				this.screenHeight = height;
				attachOrUpdate();
			}
		}
	}

	public void setListener(ClickListener listener)
	{
		this.listener = listener;
	}

	public static abstract interface ClickListener
	{
		public abstract void onIconClick();
	}
}
