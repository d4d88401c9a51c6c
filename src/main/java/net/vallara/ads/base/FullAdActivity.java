/*
 * Full-screen activity that shows one native ad handed over through the static pendingAd field.
 * onCreate takes that ad and clears the field, inflates the layout, and wires both the close
 * button and the ad's close listener to finish. It then renders the ad into the root view.
 * onDestroy reports to the ad's host, then cleans up and releases the ad.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import net.vallara.ads.R;
import net.vallara.ads.base.view.NativeFullAdViews;
import net.vallara.ads.common.concurrent.AdLog;

public class FullAdActivity extends Activity {

    /**
     * Set by other code in the package before the activity starts, and consumed once by onCreate.
     */
    static AcbNativeAd pendingAd;
    private LinearLayout rootView;
    private AcbNativeAd ad;

    /**
     * Replaces anything in the root view with a view built for the ad, filling both dimensions (-1
     * is MATCH_PARENT).
     */
    protected void renderAd() {
        if (null != ad) {
            rootView.removeAllViews();
            View adView = NativeFullAdViews.createNativeFullAdView(FullAdActivity.this, rootView, ad);
            rootView.addView(adView, -1, -1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdLog.debugWithTag("FullAdActivity", this + " onCreate");

        ad = pendingAd;
        // Cleared so a later instance does not show the same ad.
        pendingAd = null;

        // Must come before setContentView, because the platform requires window features to be
        // requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_native_full_ads);
        rootView = (LinearLayout) findViewById(R.id.root_view);

        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (null != ad) {
            ad.setCloseListener(new AcbNativeAd.CloseListener() {

                @Override
                public void onClose(AcbAd closedAd) {
                    FullAdActivity.this.finish();
                }

            });
            renderAd();
        }
    }

    @Override
    protected void onDestroy() {
        AdLog.debugWithTag("FullAdActivity", this + " onDestory");
        if (null != ad) {
            if (ad.getAdHost() != null) {
                // Passes whatever pendingAd holds now, which is null unless another ad was queued
                // after onCreate.
                ad.getAdHost().setShowingAd(pendingAd);
            }
            ad.cleanUp();
            ad.release();
            ad = null;
        }
        super.onDestroy();

    }

}
