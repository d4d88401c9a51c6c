package net.vallara.ads.common.bitmap;

import android.graphics.Bitmap;

import net.vallara.ads.common.concurrent.ErrorInfo;

/**
 * listener call back for asynchronous bitmap loading.
 */
public interface BitmapLoadListener {
    /**
     * when bitmap is loaded successfully, only on main thread can user operate
     * with ui item.
     *
     * @param bitmap: the bitmap loaded, never null.
     */
    public void onSuccess(Bitmap bitmap);

    /**
     * when failed to load.
     *
     * @param error: error info to indicate error occurred.
     */
    public void onFailure(ErrorInfo error);
}
