package net.vallara.ads.adadapter.DfpNativeAdapter;

import com.google.android.gms.ads.AdListener;

/**
 * Listener of a Dfp native ad load; also told when the loaded ad is released
 */
abstract class AdLoadListener extends AdListener {

    public abstract void onRelease();
}
