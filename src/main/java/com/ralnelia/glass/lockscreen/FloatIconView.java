package com.ralnelia.glass.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.util.DeviceUtils;

public class FloatIconView extends ImageView
{
	private int screenWidth;
	private int screenHeight;
	private WindowManager windowManager;
	private boolean attached;
	private WindowManager.LayoutParams layoutParams;
	private ClickListener listener;
	private PointF position = new PointF();
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		private final float touchSlop = 400.0F * DeviceUtils.getDensity(FloatIconView.this.getContext())
				* DeviceUtils.getDensity(FloatIconView.this.getContext());
		private volatile boolean enabled = true;
		private float downX;
		private float downY;
		private float rawDownX;
		private float rawDownY;
		private boolean dragging;
		private boolean clickHandled;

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

		private void notifyClick(PointF paramPointF)
		{
			if (FloatIconView.this.listener != null)
			{
				FloatIconView.this.listener.onIconClick();
			}
		}

		// Slides the icon to the screen edge in five steps; touches are ignored meanwhile.
		private void animateBack(final PointF paramPointF1, final PointF paramPointF2)
		{
			this.enabled = false;
			new Thread(new Runnable()
			{
				public void run()
				{
					int i = 5;
					float f1 = (paramPointF2.x - paramPointF1.x) / i;
					float f2 = (paramPointF2.y - paramPointF1.y) / i;
					for (int j = 0; j < i; j++)
					{
						try
						{
							Thread.sleep(40L);
						}
						catch (InterruptedException localInterruptedException)
						{
							localInterruptedException.printStackTrace();
						}
						final float f3 = paramPointF1.x + j * f1;
						final float f4 = paramPointF1.y + j * f2;
						FloatIconView.this.post(new Runnable()
						{
							public void run()
							{
								FloatIconView.this.moveTo(f3, f4);
							}
						});
					}
					FloatIconView.this.post(new Runnable()
					{
						public void run()
						{
							FloatIconView.this.moveTo(paramPointF2.x, paramPointF2.y);
						}
					});
					enabled = true;
				}
			}).start();
		}

		private void onActionDown(MotionEvent paramMotionEvent)
		{
			this.downX = paramMotionEvent.getX();
			this.downY = paramMotionEvent.getY();
			this.rawDownX = paramMotionEvent.getRawX();
			this.rawDownY = paramMotionEvent.getRawY();
			this.dragging = false;
			this.clickHandled = false;
			FloatIconView.this.setImageResource(R.drawable.float_icon_lockscreen_pressed);
		}

		private void onActionMove(MotionEvent paramMotionEvent)
		{
			float d = DeviceUtils.distanceSquared(new PointF(this.rawDownX, this.rawDownY),
					new PointF(paramMotionEvent.getRawX(), paramMotionEvent.getRawY()));
			FloatIconView.this.position.x = (paramMotionEvent.getRawX() - this.downX + FloatIconView.this.getWidth() / 2);
			FloatIconView.this.position.y = (paramMotionEvent.getRawY() - this.downY + FloatIconView.this.getHeight() / 2
					- DeviceUtils.getStatusBarHeight(FloatIconView.this));
			if ((this.dragging) || (d > this.touchSlop))
			{
				FloatIconView.this.moveTo(FloatIconView.this.position.x, FloatIconView.this.position.y);
				this.dragging = true;
			}
		}

		private void onActionUp(MotionEvent paramMotionEvent)
		{
			if (!this.clickHandled)
			{
				this.clickHandled = true;
				if (DeviceUtils.distanceSquared(new PointF(this.rawDownX, this.rawDownY),
						new PointF(paramMotionEvent.getRawX(), paramMotionEvent.getRawY())) < this.touchSlop)
				{
					FloatIconView.this.position.x = (this.rawDownX - this.downX + FloatIconView.this.getWidth() / 2);
					FloatIconView.this.position.y = (this.rawDownY - this.downY + FloatIconView.this.getHeight() / 2
							- DeviceUtils.getStatusBarHeight(FloatIconView.this));
					FloatIconView.this.moveTo(FloatIconView.this.position.x, FloatIconView.this.position.y);
					notifyClick(FloatIconView.this.position);
				}
				else
				{
					PointF localPointF = new PointF(
							paramMotionEvent.getRawX() - paramMotionEvent.getX() + FloatIconView.this.getWidth() / 2,
							paramMotionEvent.getRawY() - paramMotionEvent.getY() + FloatIconView.this.getHeight() / 2
									- DeviceUtils.getStatusBarHeight(FloatIconView.this));
					int[] arrayOfInt = DeviceUtils.getScreenSize(FloatIconView.this.getContext(), FloatIconView.this);
					FloatIconView.this.position.x = (localPointF.x <= FloatIconView.this.screenWidth / 2 ? 0 : arrayOfInt[0]);
					FloatIconView.this.position.y = localPointF.y;
					animateBack(localPointF, FloatIconView.this.position);
					SharedPreferences.Editor localEditor = FloatIconView.this.getContext()
							.getSharedPreferences(FloatIconView.this.getContext().getPackageName(), 0).edit();
					localEditor.putFloat("pref_float_icon_poistion_x", FloatIconView.this.position.x);
					localEditor.putFloat("pref_float_icon_poistion_y", FloatIconView.this.position.y);
					localEditor.commit();
				}
				FloatIconView.this.setImageResource(R.drawable.float_icon_lockscreen_normal);
			}
		}

		public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
		{
			if (this.enabled)
			{
				switch (paramMotionEvent.getAction())
				{
				default:
					break;
				case 0:
					onActionDown(paramMotionEvent);
					break;
				case 2:
					onActionMove(paramMotionEvent);
					break;
				case 1:
					try
					{
						onActionUp(paramMotionEvent);
					}
					finally
					{
						resetState();
					}
					break;
				case 3:
					resetState();
					break;
				}
			}
			return true;
		}
	};

	public FloatIconView(Context paramContext)
	{
		super(paramContext);
		this.windowManager = ((WindowManager) getContext().getSystemService("window"));
		this.layoutParams = createLayoutParams();
		setOnTouchListener(this.touchListener);
		SharedPreferences localSharedPreferences = paramContext
				.getSharedPreferences(paramContext.getPackageName(), 0);
		this.position.x = localSharedPreferences.getFloat("pref_float_icon_poistion_x", -1000000.0F);
		this.position.y = localSharedPreferences.getFloat("pref_float_icon_poistion_y", -1000000.0F);
		if ((-1000000.0F == this.position.x) || (-1000000.0F == this.position.y))
		{
			int[] arrayOfInt = DeviceUtils.getScreenSize(getContext(), this);
			this.position.x = arrayOfInt[0];
			this.position.y = (arrayOfInt[1] * 0.19F);
		}
		setImageResource(R.drawable.float_icon_lockscreen_normal);
	}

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

	private void attachOrUpdate()
	{
		if ((this.screenWidth <= 0) || (this.screenHeight <= 0))
		{
			int[] arrayOfInt = DeviceUtils.getScreenSize(getContext(), this);
			this.screenWidth = arrayOfInt[0];
			this.screenHeight = arrayOfInt[1];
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
		localLayoutParams.gravity = 51;
		localLayoutParams.flags |= 0x28;
		localLayoutParams.type = 2010;
		localLayoutParams.format = -3;
		localLayoutParams.width = -2;
		localLayoutParams.height = -2;
		return localLayoutParams;
	}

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

	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
		if (this.attached)
		{
			int i = this.windowManager.getDefaultDisplay().getWidth();
			int j = this.windowManager.getDefaultDisplay().getHeight() - DeviceUtils.getStatusBarHeight(this);
			if ((this.screenWidth != i) || (this.screenHeight != j))
			{
				this.screenWidth = i;
				this.screenHeight = j;
				attachOrUpdate();
			}
		}
	}

	public void setListener(ClickListener paramClickListener)
	{
		this.listener = paramClickListener;
	}

	public static abstract interface ClickListener
	{
		public abstract void onIconClick();
	}
}
