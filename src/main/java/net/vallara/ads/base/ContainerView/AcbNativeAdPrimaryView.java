/*
 * A FrameLayout for the ad's main image: a full-size ImageView by default, or a vendor view such
 * as a MediaView. setMediaView and attachContent both remove every child, the built-in ImageView
 * included, and add the given view to fill the frame. The target size and the bitmap config
 * (ARGB_8888 until set) are only stored.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 原生广告大图;厂商可放入 MediaView(setMediaView / attachContent)或使用内置的 ImageView
 */
public class AcbNativeAdPrimaryView extends FrameLayout {

    private final ImageView normalImageView;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public AcbNativeAdPrimaryView(Context context) {
        this(context, null);
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalImageView = new ImageView(context);
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    /**
     * Acts on the built-in ImageView even after attachContent has detached it.
     */
    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        normalImageView.setScaleType(scaleType);
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }

    public void setMediaView(View mediaView) {
        attachContent(mediaView);
    }

    /**
     * A second call swaps out the previous content.
     */
    public void attachContent(View content) {
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
