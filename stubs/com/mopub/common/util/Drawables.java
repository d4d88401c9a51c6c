// Stand-in for the MoPub SDK's Drawables (com.mopub.common.util), which no registry serves: the SDK's bundled images are not part of the stand-in, so none is drawn.
package com.mopub.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Drawable createDrawable(Context context) {
        return new ColorDrawable(Color.TRANSPARENT);
    }
}
