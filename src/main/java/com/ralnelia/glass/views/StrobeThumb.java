/*
 * Draws a thumb bitmap on a track and lets the user drag it to pick a strobe level from 0 to 10. A
 * touch on the thumb starts a drag. Scroll events then move it and update the level as it crosses
 * steps, and lifting the finger snaps it to a step. The level is shared through
 * FlashConfig.currentLevel, and each change plays a tick through FlashlightActivity. FlashConfig
 * must supply the bitmap and sizes before the view draws.
 */
package com.ralnelia.glass.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tormerio.commons.settings.Logger;
import com.ralnelia.glass.FlashlightActivity;
import com.ralnelia.glass.config.FlashConfig;

public class StrobeThumb extends View implements GestureDetector.OnDoubleTapListener,
                                                 GestureDetector.OnGestureListener,
                                                 View.OnClickListener {
  private PaintFlagsDrawFilter drawFilter;
  private Paint paint;
  private Matrix matrix;
  /**
   * True when the current gesture began on the thumb; it decides whether scrolls move it and what
   * onTouchEvent returns.
   */
  private boolean thumbPressed;
  /**
   * The level the thumb sits on, kept between 0 and 10 by moveThumb and snapToStep.
   */
  private int stepIndex;
  private int thumbX;
  /**
   * How far past a step the thumb must be for snapToStep to move it to the next one.
   */
  private float halfStep;
  /**
   * Set when the thumb hits either end during a drag, so the end tick plays only once. It is
   * cleared when the finger lifts.
   */
  private boolean atLimit;
  /**
   * 手势
   */
  private GestureDetector gestureDetector = null;

  public StrobeThumb(Context context) {
    super(context);
    init();
  }

  public StrobeThumb(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * 初始化
   */
  private void init() {
    setFocusable(true);
    setFocusableInTouchMode(true);
    this.gestureDetector = new GestureDetector(this.getContext(), this);
    this.gestureDetector.setOnDoubleTapListener(this);

    drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint = new Paint();
    matrix = new Matrix();
  }

  /**
   * 重置关于这个控件和各个指示的参数
   */
  public void reset() {
    thumbPressed = false;
    thumbX = 0;
    stepIndex = FlashConfig.currentLevel;
    halfStep = FlashConfig.stepWidth / 2;
  }

  @Override public boolean onDoubleTap(MotionEvent e) {
    return false;
  }

  @Override public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }

  @Override public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

  @Override public void onClick(View v) {
  }

  @Override public boolean onDown(MotionEvent e) {
    thumbPressed = isThumbHit(e);
    return false;
  }

  @Override public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
    return false;
  }

  @Override public void onLongPress(MotionEvent e) {
  }

  @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
    if (thumbPressed) {
      // distanceX is the previous x minus the current x, so moveThumb negates it.
      moveThumb(distanceX);
    }
    return false;
  }

  @Override public void onShowPress(MotionEvent e) {
  }

  @Override public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    if (gestureDetector != null) {
      gestureDetector.onTouchEvent(event);
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        snapToStep();
        break;
    }
    // Returning false at touch-down for a press off the thumb means the view gets no more events
    // from that gesture.
    return thumbPressed;
  }

  /**
   * 当手指拖动时，位置识别
   *
   * @param delta 拖动的距离
   */
  private void moveThumb(float delta) {
    // The compound assignment truncates the float sum to int, so movement is counted in whole
    // pixels.
    thumbX += -1 * delta;

    Logger.debug("ihsbutton", "moveDistanceX=" + thumbX);
    // Dragging past the left end pins both the thumb and the level at 0.
    if (thumbX <= 0) {
      Logger.debug("ihsbutton", "moveDistanceX<=0");
      thumbX = 0;
      stepIndex = 0;
      FlashConfig.currentLevel = 0;
      if (!atLimit) {
        FlashlightActivity.getInstance().playSound(2);
      }
      atLimit = true;
    } else if (thumbX >= (FlashConfig.trackWidth - FlashConfig.thumbWidth)) {
      Logger.debug("ihsbutton",
          "moveDistanceX>=" + (FlashConfig.trackWidth - FlashConfig.thumbWidth));
      // At the right limit, which is the track width minus the thumb width, the level is pinned at
      // 10.
      thumbX = FlashConfig.trackWidth - FlashConfig.thumbWidth;
      stepIndex = 10;
      FlashConfig.currentLevel = 10;
      if (!atLimit) {
        FlashlightActivity.getInstance().playSound(2);
      }
      atLimit = true;
    } else {
      Logger.debug("ihsbutton", "moveDistanceX normal");
      // stepWidth is an integer, so both bounds equal the integer quotient. For example, with
      // stepWidth 50 and thumbX 140 each bound is 2, and a stepIndex of 3 drops to 2.
      int max = (int) Math.ceil(thumbX / FlashConfig.stepWidth);
      int min = (int) Math.floor(thumbX / FlashConfig.stepWidth);
      Logger.debug("ihsbutton", "max =" + max + ", min=" + min);
      if (min >= stepIndex && max > stepIndex) {
        if (min > stepIndex) {
          stepIndex = min;
          FlashConfig.currentLevel = stepIndex;
          FlashlightActivity.getInstance().playSound(2);
        }
      } else if (max <= stepIndex && min < stepIndex) {
        if (stepIndex > max) {
          stepIndex = max;
          FlashConfig.currentLevel = stepIndex;
          FlashlightActivity.getInstance().playSound(2);
        }
      }
    }
    Logger.debug("ihsbutton", "temp index=" + stepIndex + ", frequency=" + FlashConfig.currentLevel);
    invalidate();
  }

  /**
   * 是否点击在thumb上
   *
   * @param mv
   * @return 如果点击在thumb上，返回true
   */
  private boolean isThumbHit(MotionEvent mv) {
    float pressX = mv.getX();
    float pressY = mv.getY();
    // A 5-pixel margin around the bitmap on every side also counts as a hit.
    if (pressX >= (thumbX - 5) && pressX <= (thumbX + FlashConfig.thumbWidth + 5)) {
      if (pressY >= (FlashConfig.thumbTop - 5) && pressY <= (
          FlashConfig.thumbTop + 5 + FlashConfig.thumbHeight)) {
        Logger.debug("ihsbutton", "click the thumb now");
        return true;
      }
    }
    return false;
  }

  /**
   * 绘制函数
   */
  @Override public void draw(Canvas canvas) {
    canvas.setDrawFilter(drawFilter);

    //绘制图片
    matrix.reset();
    // A thumbTop below 100 is replaced by a value computed from the view height, which is known
    // only once the view is laid out.
    if (FlashConfig.thumbTop < 100) {
      FlashConfig.thumbTop = this.getHeight() - 231;
    }
    matrix.postTranslate(thumbX, FlashConfig.thumbTop);
    matrix.postScale(1, 1);
    // The bitmap is drawn before super.draw, so the view's own drawing, including any background,
    // paints over it.
    canvas.drawBitmap(FlashConfig.thumbBitmap, matrix, paint);
    super.draw(canvas);
  }

  /**
   * 快闪强度范围在0~10，手指抬起后对齐到最近的刻度
   */
  private void snapToStep() {
    // halfStep is still 0 if reset was never called, so it is computed here.
    if (halfStep <= 0) {
      halfStep = FlashConfig.stepWidth / 2;
    }
    if (thumbX < 0) {
      thumbX = 0;
    }
    if (thumbX > (FlashConfig.stepWidth * 10)) {
      thumbX = FlashConfig.stepWidth * 10;
    }
    float stepX = stepIndex * FlashConfig.stepWidth;
    // The thumb moves at most one step from stepIndex. For example, with stepWidth 50, halfStep 25
    // and stepIndex 2, a thumbX of 130 is 30 past 100, so the level becomes 3 and the thumb snaps
    // to 150. At 120 the level stays 2 and the thumb snaps back to 100.
    if (thumbX >= stepX) {
      if (thumbX - stepX >= halfStep) {
        stepIndex++;
        if (stepIndex > 10) {
          stepIndex = 10;
        }
        FlashlightActivity.getInstance().playSound(2);
        FlashConfig.currentLevel = stepIndex;
      }
    } else if (stepX - thumbX >= halfStep) {
      stepIndex--;
      if (stepIndex < 0) {
        stepIndex = 0;
      }
      FlashlightActivity.getInstance().playSound(2);
      FlashConfig.currentLevel = stepIndex;
    }
    Log.d("ihsbutton", "up, index =" + stepIndex + ", frequency=" + FlashConfig.currentLevel);
    // The final position comes from the shared level, not from stepIndex, and any level outside 0
    // to 10 puts the thumb at 0.
    switch (FlashConfig.currentLevel) {
      case 0:
        thumbX = 0;
        break;
      case 1:
        thumbX = FlashConfig.stepWidth * 1;
        break;
      case 2:
        thumbX = FlashConfig.stepWidth * 2;
        break;
      case 3:
        thumbX = FlashConfig.stepWidth * 3;
        break;
      case 4:
        thumbX = FlashConfig.stepWidth * 4;
        break;
      case 5:
        thumbX = FlashConfig.stepWidth * 5;
        break;
      case 6:
        thumbX = FlashConfig.stepWidth * 6;
        break;
      case 7:
        thumbX = FlashConfig.stepWidth * 7;
        break;
      case 8:
        thumbX = FlashConfig.stepWidth * 8;
        break;
      case 9:
        thumbX = FlashConfig.stepWidth * 9;
        break;
      case 10:
        thumbX = FlashConfig.stepWidth * 10;
        break;
      default:
        thumbX = FlashConfig.stepWidth * 0;
        break;
    }
    // Clearing the flag here lets the end tick play again on the next drag.
    atLimit = false;
    invalidate();
  }
}
