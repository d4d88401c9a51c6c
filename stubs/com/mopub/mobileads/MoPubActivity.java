// Stand-in for the MoPub SDK's MoPubActivity (com.mopub.mobileads), which no registry serves: the full-screen activity an interstitial is shown in, here with no creative.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class MoPubActivity extends Activity {
    static MoPubInterstitial pendingInterstitial;
    private MoPubInterstitial interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = pendingInterstitial;
        pendingInterstitial = null;
        if (interstitial == null) {
            finish();
            return;
        }
        FrameLayout content = new FrameLayout(this);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interstitial.onClicked();
            }
        });
        setContentView(content);
        interstitial.onShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitial != null) {
            interstitial.onDismissed();
        }
    }
}
