// Stand-in for Fyber Marketplace's (Inneractive) InneractiveAdSpot, which no registry serves: a request is answered on the main looper, nothing is fetched.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InneractiveAdSpot {

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InneractiveFullscreenUnitController unitController;
    private RequestListener requestListener;
    private boolean ready;

    public void addUnitController(InneractiveFullscreenUnitController unitController) {
        this.unitController = unitController;
        unitController.setAdSpot(this);
    }

    public InneractiveFullscreenUnitController getSelectedUnitController() {
        return unitController;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    // An empty spot id fails; otherwise the spot is ready to show.
    public void requestAd(final InneractiveAdRequest request) {
        // This stub answers on the main looper without fetching anything, unlike Fyber's SDK,
        // which requests the ad from its servers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (requestListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(request.getSpotId()) || unitController == null) {
                    requestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.INVALID_INPUT);
                    return;
                }
                ready = true;
                requestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        ready = false;
        requestListener = null;
        unitController = null;
    }
}
