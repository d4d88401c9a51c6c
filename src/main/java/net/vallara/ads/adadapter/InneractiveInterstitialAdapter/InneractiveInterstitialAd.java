/*
 * Wraps one loaded Inneractive ad spot as an interstitial ad for the framework. show() hands this
 * object to InneractiveInterstitialActivity through a static field and starts that activity. The
 * activity then drives the notify callbacks and finally calls release(), which destroys the spot.
 */
package net.vallara.ads.adadapter.InneractiveInterstitialAdapter;

import android.content.Context;
import android.content.Intent;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;

public class InneractiveInterstitialAd extends AcbInterstitialAd {

    private Context context;
    private InneractiveAdSpot adSpot;

    public InneractiveInterstitialAd(final Context context, AcbAdPlacement placement, InneractiveAdSpot adSpot) {
        super(placement);
        this.context = context;
        this.adSpot = adSpot;
    }

    @Override
    public void show() {
        AdLog.infoWithTag("InneractiveInterstitial", "show(), spot = " + adSpot);
        // After release() the spot is null, so show() quietly does nothing.
        if (adSpot != null) {
            // The activity takes this ad from the static field when it is created.
            InneractiveInterstitialActivity.pendingAd = this;
            Intent intent = new Intent(context, InneractiveInterstitialActivity.class);
            // NEW_TASK is needed because the stored context may be an application context rather
            // than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void notifyShown() {
        super.notifyShown();
    }

    /**
     * Called by the activity's onDestroy. It destroys the spot, which the adapter handed to this
     * ad and stopped tracking.
     */
    @Override
    protected void release() {
        if (adSpot != null) {
            adSpot.destroy();
            adSpot = null;
        }
        context = null;
        super.release();
    }

    @Override
    public void notifyFailed(ErrorInfo error) {
        super.notifyFailed(error);
    }

    @Override
    public void notifyClosed() {
        super.notifyClosed();
    }

    @Override
    public void notifyClicked() {
        super.notifyClicked();
    }

    /**
     * Package-private so that only the activity can reach the SDK spot.
     */
    InneractiveAdSpot getAdSpot() {
        return adSpot;
    }
}
