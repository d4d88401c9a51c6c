/*
 * Contract for swapping one ad view for another, with onFinished called when the swap is done.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

interface Transition {
    void play(final AcbExpressAdView container, final View preView, final View nextView, final Runnable onFinished);
}
