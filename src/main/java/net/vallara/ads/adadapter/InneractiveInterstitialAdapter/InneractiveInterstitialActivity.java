/*
 * Displays a loaded Inneractive interstitial in a separate activity. The ad object comes in
 * through the static pendingAd field, which InneractiveInterstitialAd.show sets just before it
 * starts this activity. On the first resume the activity attaches event and video listeners to the
 * ad spot's fullscreen controller and shows it. It then forwards impression, click, close and
 * video-error events to the ad. Dismissal finishes the activity, and onDestroy releases the ad.
 */
package net.vallara.ads.adadapter.InneractiveInterstitialAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.concurrent.AdLog;

/** Hosts the Inneractive fullscreen interstitial and finishes once the ad is dismissed. */
public class InneractiveInterstitialActivity extends Activity {
    private static final String TAG = InneractiveInterstitialActivity.class.getSimpleName();
    /**
     * Static hand-off slot: written by show() and cleared in onCreate. Only one pending ad can be
     * held at a time, so a second show() before onCreate overwrites the first.
     */
    static InneractiveInterstitialAd pendingAd;
    private InneractiveInterstitialAd ad;
    /**
     * Keeps the listeners from being attached again, and the ad from being shown again, each time
     * the activity returns to the foreground.
     */
    private boolean listenersAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If nothing is pending, ad stays null and onResume does nothing, so the activity stays
        // open with no content.
        if (pendingAd != null) {
            ad = pendingAd;
            pendingAd = null;
        }
    }

    @Override
    protected void onDestroy() {
        // release() destroys the SDK ad spot and drops the ad's context, so the ad cannot be shown
        // again after this point.
        if (ad != null) {
            ad.release();
            ad = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!listenersAttached) {
            if (ad != null && ad.getAdSpot() != null) {
                listenersAttached = true;
                // The cast relies on the adapter's load() adding an
                // InneractiveFullscreenUnitController to the spot before requesting the ad.
                InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) ad.getAdSpot().getSelectedUnitController();
                controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        if (ad != null) {
                            AdLog.infoWithTag(TAG, "onAdShown(), Ad shown");
                            ad.notifyShown();
                        }
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        if (ad != null) {
                            AdLog.infoWithTag(TAG, "onAdClicker(), Ad clicked");
                            ad.notifyClicked();
                        }
                    }

                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                        if (ad != null) {
                            AdLog.infoWithTag(TAG, "onAdClosed(), Ad closed");
                            ad.notifyClosed();
                        }
                        // Finishing here triggers onDestroy, which releases the ad after
                        // notifyClosed has been delivered.
                        finish();
                    }
                });
                InneractiveFullscreenVideoContentController videoContentController = new InneractiveFullscreenVideoContentController();
                videoContentController.setEventsListener(new VideoContentListener() {
                    @Override
                    public void onProgress(int totalDuration, int currentPosition) {
                        Log.i(TAG, "onProgress: total time = " + totalDuration + " position = " + currentPosition);
                    }

                    @Override
                    public void onPlayerError() {
                        Log.i(TAG, "onPlayerError");
                        ad.notifyFailed(AcbAdErrors.create("InneractiveInterstitial", "VideoPlayError"));
                    }

                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "onCompleted");
                        Analytics.logEvent("Acb_ErrorInfo", "InneractiveInterstitial", "VideoPlayCompleted");
                    }
                });
                controller.addContentController(videoContentController);
                // A spot that is no longer ready is reported as a failure, and the activity closes
                // at once instead of staying open blank.
                if (ad.getAdSpot().isReady()) {
                    controller.show(this);
                } else {
                    ad.notifyFailed(AcbAdErrors.create("InneractiveInterstitial", "AdNotReady"));
                    finish();
                }

            }
        }

    }
}
