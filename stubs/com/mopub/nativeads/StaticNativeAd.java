// Stand-in for the MoPub SDK's StaticNativeAd (com.mopub.nativeads), which no registry serves: no ad server, so the ad has no assets (all null); a prepared view reports its impression when attached and its clicks.
package com.mopub.nativeads;

import android.view.View;

public class StaticNativeAd extends BaseNativeAd {
    private boolean impressionRecorded;

    private final View.OnAttachStateChangeListener impressionTracker = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            recordImpression();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
        }
    };

    public String getTitle() {
        return null;
    }

    public String getText() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getPrivacyInformationIconImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return null;
    }

    // The view counts as an impression once it is on screen; a click on it is the ad's click.
    @Override
    public void prepare(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdClicked();
            }
        });
        view.addOnAttachStateChangeListener(impressionTracker);
        if (view.isAttachedToWindow()) {
            recordImpression();
        }
    }

    private void recordImpression() {
        if (!impressionRecorded) {
            impressionRecorded = true;
            notifyAdImpressed();
        }
    }

    @Override
    public void clear(View view) {
        view.setOnClickListener(null);
        view.removeOnAttachStateChangeListener(impressionTracker);
    }

    @Override
    public void destroy() {
        setNativeEventListener(null);
    }
}
