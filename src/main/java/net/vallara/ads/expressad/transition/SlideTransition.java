/*
 * Slides the old ad view out to the left while the new one slides in from the right, both over 500
 * ms, then calls the end callback.
 */
package net.vallara.ads.expressad.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import net.vallara.ads.expressad.AcbExpressAdView;

class SlideTransition implements Transition {

    @Override
    public void play(final AcbExpressAdView container, final View preView, final View nextView, final Runnable onEnd) {
        if (preView != null) {
            // The old view is removed in its own listener, independent of when onEnd runs.
            preView.animate().translationX(-container.getMeasuredWidth()).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    container.removeView(preView);
                }
            }).start();
        }
        // The new view starts one container width to the right, for example at 1080 for a 1080 px
        // container, and animates to 0. An unmeasured container has width 0, so there is no
        // visible slide.
        nextView.setTranslationX(container.getMeasuredWidth());
        final ViewPropertyAnimator animator = nextView.animate();
        animator.translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onEnd comes only from the new view's animation, whether it ends or is cancelled.
                onEnd.run();
                // Clearing the listener stops the view's reused ViewPropertyAnimator from running
                // onEnd again on a later animation.
                animator.setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onEnd.run();
                animator.setListener(null);
            }
        }).start();
    }
}
