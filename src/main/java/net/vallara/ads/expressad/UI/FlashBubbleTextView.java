/*
 * Sweeps a highlight band across the text view from left to right on each playAnimation call, and
 * can also swell the view and shrink it back during the same run. A ValueAnimator moves from 0 to
 * 1, and each update stores that progress in flashProgress and redraws the view. onDraw then
 * paints a gradient band at the position that progress gives. When the run ends, progress goes
 * back to -1, the scale back to 1, and the listener is told.
 */
package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 广告的行动按钮:每次 playAnimation 让一道高光从左到右扫过按钮,需要气泡时按钮同时鼓起一次
 */
public class FlashBubbleTextView extends TextView {

    public interface AnimationStateListener {
        void onAnimationEnd();
    }

    private static final long FLASH_DURATION = 800;
    private static final float BUBBLE_SCALE = 0.08f;

    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of -1 means no sweep is running; onDraw paints the band only while this is 0 or
     * more.
     */
    private float flashProgress = -1;
    private boolean needBubble;
    private ValueAnimator animator;
    private AnimationStateListener animationStateListener;

    public FlashBubbleTextView(Context context) {
        this(context, null);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(AnimationStateListener animationStateListener) {
        this.animationStateListener = animationStateListener;
    }

    public void playAnimation() {
        // The listeners are removed before cancel so that cancelling the old run does not fire its
        // end callback and tell the listener.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(FLASH_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashProgress = (float) animation.getAnimatedValue();
                if (needBubble) {
                    // sin(π·p) is 0 at both ends and peaks at p = 0.5, so the scale goes 1 → 1.08
                    // → 1 over the run.
                    float scale = 1 + BUBBLE_SCALE * (float) Math.sin(Math.PI * flashProgress);
                    setScaleX(scale);
                    setScaleY(scale);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flashProgress = -1;
                setScaleX(1);
                setScaleY(1);
                invalidate();
                if (animationStateListener != null) {
                    animationStateListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flashProgress >= 0 && getWidth() > 0) {
            // The band is a third of the width, and its left edge goes from -bandWidth to the full
            // width, so it starts and ends fully outside the view. For a 300 px view the band is
            // 100 px and left runs from -100 to 300; at progress 0.5 it is at 100.
            float bandWidth = getWidth() / 3f;
            float left = -bandWidth + (getWidth() + bandWidth) * flashProgress;
            // The gradient is rebuilt each frame because its start and end follow the band's
            // position.
            flashPaint.setShader(new LinearGradient(left, 0, left + bandWidth, 0,
                    new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, 0, left + bandWidth, getHeight(), flashPaint);
        }
    }
}
