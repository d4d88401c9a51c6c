// Stand-in for the MoPub SDK's NativeImageHelper (com.mopub.nativeads), which no registry serves: no network, so no image is fetched and the view is cleared.
package com.mopub.nativeads;

import android.widget.ImageView;

public class NativeImageHelper {

    public static void loadImageView(String url, ImageView imageView) {
        imageView.setImageDrawable(null);
    }
}
