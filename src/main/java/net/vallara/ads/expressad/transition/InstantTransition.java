/*
 * Swaps ads with no animation: it removes the previous view, if there is one, and then calls the
 * end callback synchronously.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

class InstantTransition implements Transition {
    @Override
    public void play(AcbExpressAdView container, View preView, final View nextView, final Runnable onEnd) {
        if (preView != null) {
            container.removeView(preView);
        }
        onEnd.run();
    }
}
