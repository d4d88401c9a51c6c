/*
 * A FrameLayout that shows one full-size ImageView unless a vendor view replaces it. attachContent
 * removes every child, the built-in ImageView included, and adds the given view to fill the frame.
 * The target size and the bitmap config (ARGB_8888 until set) are only stored here.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 原生广告图标;厂商可放入自己的 View(attachContent)或使用内置的 ImageView
 */
public class AcbNativeAdIconView extends FrameLayout {

    private final ImageView imageView;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public AcbNativeAdIconView(Context context) {
        this(context, null);
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * getImageView still returns the detached ImageView afterwards, and a second call swaps out
     * the previous content.
     */
    public void attachContent(View content) {
        removeAllViews();
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
