// Stand-in for Fyber Marketplace's (Inneractive) InneractiveFullscreenVideoContentController, which no registry serves: keeps its listener (no video is played).
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    private VideoContentListener eventsListener;

    public void setEventsListener(VideoContentListener eventsListener) {
        this.eventsListener = eventsListener;
    }
}
