// Stand-in for the Smaato SOMA SDK's InterstitialActivity (com.smaato.soma.interstitial), which no registry serves: the full-screen activity an interstitial is shown in, here with no creative.
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class InterstitialActivity extends Activity {
    static InterstitialAdListener pendingListener;
    private InterstitialAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        pendingListener = null;
        if (listener == null) {
            finish();
            return;
        }
        FrameLayout content = new FrameLayout(this);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWillOpenLandingPage();
            }
        });
        setContentView(content);
        listener.onWillShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onWillClose();
        }
    }
}
