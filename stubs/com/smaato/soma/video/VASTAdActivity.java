// Stand-in for the Smaato SOMA SDK's VASTAdActivity (com.smaato.soma.video), which no registry serves: the full-screen activity a video ad plays in, here with no video.
package com.smaato.soma.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class VASTAdActivity extends Activity {
    static VASTAdListener pendingListener;
    private VASTAdListener listener;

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
