// Stand-in for Fyber Marketplace's (Inneractive) InneractiveFullscreenUnitController, which no registry serves: shows the spot as an empty full-screen view with a close button.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class InneractiveFullscreenUnitController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InneractiveFullscreenVideoContentController contentController;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveAdSpot adSpot;

    void setAdSpot(InneractiveAdSpot adSpot) {
        this.adSpot = adSpot;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    public void addContentController(InneractiveFullscreenVideoContentController contentController) {
        // Only stored; no video plays in this stub.
        this.contentController = contentController;
    }

    // The ad fills the activity: a click on it is a click on the ad, the close button dismisses it.
    public void show(Activity activity) {
        FrameLayout adView = new FrameLayout(activity);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventsListener != null) {
                    eventsListener.onAdClicked(adSpot);
                }
            }
        });
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventsListener != null) {
                    eventsListener.onAdDismissed(adSpot);
                }
            }
        });
        adView.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Replaces the calling activity's own content with the ad view, whereas the Fyber SDK
        // opens the ad in an activity of its own and leaves the caller's content alone.
        activity.setContentView(adView);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null) {
                    eventsListener.onAdImpression(adSpot);
                }
            }
        });
    }
}
