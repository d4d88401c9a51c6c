// Stand-in for Google Mobile Ads' MediaView (play-services-ads 15), which no registry serves: stays empty, the stand-in's ads carry no media.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
