package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

interface Transition {
    void play(final ExpressAdView container, final View preView, final View nextView, final Runnable onFinished);
}
