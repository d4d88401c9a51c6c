package net.vallara.ads.common.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.common.download.CachedDownload;
import net.vallara.ads.common.download.DownloadBase;
import net.vallara.ads.common.scheduling.TaskDispatcher;

/**
 * loading bitmaps, either in synchronous or asynchronous where the callers provide a listener.
 *BitmapFactory用于生成Bitmap；
 *BitmapLoader，对BitmapFactory缓存
 */
public class BitmapLoader {
    /**
     * default options used on creating a loader.
     */
    public static BitmapFactory.Options defaultOptions = null;
    private final ArrayList<CachedDownload> pendingTasks = new ArrayList<CachedDownload>();
    /**
     * This starts as the same object as defaultOptions, so changes through setPreferredConfig also
     * affect that shared instance until setOptions replaces it.
     */
    private BitmapFactory.Options options = defaultOptions;
    private boolean cancelled;
    private Context context;

    /**
     * the screen size that bitmaps sample down to fit.
     */
    private int screenWidth;
    private int screenHeight;
    private TaskDispatcher scheduler;
    private boolean autoSample = true;

    public BitmapLoader(Context context) {
        // Holding the application context keeps the passed Activity from being retained by the
        // loader.
        this.context = context.getApplicationContext();

        int[] sz = getScreenSize();
        screenWidth = sz[0];
        screenHeight = sz[1];
    }

    private float computeScale(int w, int h, int screenW, int screenH) {
        float rw = (float) screenW / w;
        float rh = (float) screenH / h;
        // Returns 1 (no shrink) when either side already fits the screen; otherwise it takes the
        // larger ratio, so only one side lands on the screen size. For example, 2000x4000 on a
        // 1000x1000 screen gives rw=0.5 and rh=0.25, so zoom is 0.5 and the result is 1000x2000.
        return (rw >= 1 || rh >= 1) ? 1 : (rw > rh ? rw : rh);
    }

    /*
    可以把图片的大小Scale小
    0)先从inJustDecodeBounds为true,的option中获取图片尺寸
    1)根据图片大小和屏幕大小，计算需要缩小多少倍
    2)真正创建图片。
     */
    private synchronized Bitmap decodeScaled(AssetManager am, String path) {
        // options may be null if defaultOptions was null or setOptions(null) was called.
        if (options == null) {
            options = new BitmapFactory.Options();
        }

        Bitmap scaled;
        // The shared options are borrowed for one decode. The caller's inSampleSize is restored at
        // the end; if it were left at the computed value, the next call would see it above 1 and
        // skip auto-sampling.
        int sampleSize = options.inSampleSize;

        if (autoSample && options.inSampleSize <= 1) {

            // The bounds pass uses its own options so the shared ones are not touched. With
            // inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            BitmapFactory.Options checkOpt = new BitmapFactory.Options();
            checkOpt.inJustDecodeBounds = true;
            decodeFromSource(am, path, checkOpt);
            options.inSampleSize = computeSampleSize(checkOpt);
            // This is cleared in case the caller's options came with inJustDecodeBounds set, which
            // would make the real decode return no bitmap.
            options.inJustDecodeBounds = false;
        }

        Bitmap loaded = decodeFromSource(am, path, options);
        options.inSampleSize = sampleSize;

        //fallback to downsampled if decode fails without asset manager.
        if (loaded == null && am == null) {
            loaded = decodeDownsampled(path);
        }

        if (loaded == null) {
            scaled = null;
        } else {
            float zoom = computeScale(loaded.getWidth(), loaded.getHeight(), screenWidth, screenHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(zoom, zoom);
            scaled = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), matrix, true);

            // createBitmap can hand back the source itself when nothing changes. Recycling it then
            // would recycle the bitmap being returned.
            if (scaled != loaded) {
                loaded.recycle();
            }
        }

        return scaled;
    }

    /**
     * decode from given source either from assets manager or file path.
     * 根据AssetManager或者path,从 option中生成一个图片
     *
     * @param am:      Context.getAssets(), pass null to given path.
     * @param path:    assets path or file path.
     * @param options: option as expected.
     * @return decoded bitmap.
     */
    private Bitmap decodeFromSource(AssetManager am, String path, BitmapFactory.Options options) {
        // Every failure ends as a null return. The file branch also swallows Errors such as
        // OutOfMemoryError, while the asset branch catches only IOException.
        Bitmap decoded = null;
        if (am != null) {
            InputStream inputStream = null;

            try {
                inputStream = am.open(path);
                decoded = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // a file path.
            try {
                decoded = BitmapFactory.decodeFile(path, options);
            } catch (Error e) {
            } catch (Exception e) {
            }
        }

        return decoded;
    }

    /**
     * load bitmap with scale down support, ensuring it will not be too larger.
     * in a normal path, bitmap cache is used to save io cost.
     * set fresh to true to always getting a new one.
     *
     * @param am:       assets manager, or null for using file path for loading.
     * @param path:     either a file or asset path, same as above parameter.
     * @param fresh:    whether to move fresh one, not using cached.
     * @param listener: listener to get loaded bitmap.
     * @return true for a bitmap fetch in progress, false for a instant bad result.
     */
    private boolean loadAsync(final AssetManager am, final String path, final boolean fresh, final BitmapLoadListener listener) {
        boolean success = false;

        // When this returns false nothing is posted and the listener is never called.
        if (path != null && listener != null && !cancelled) {
            // The Handler binds to the calling thread's Looper, so results arrive on that thread,
            // and the caller must have a Looper.
            final Handler handler = new Handler();

            final Runnable taskRunnable = new Runnable() {
                private void notifyResult(final Bitmap bitmap, final ErrorInfo error) {
                    Runnable success = new Runnable() {
                        @Override
                        public void run() {
                            // cancelled is checked again at delivery, so cancel() after the decode
                            // still suppresses the callback.
                            if (!cancelled) {
                                if (bitmap != null) {
                                    listener.onSuccess(bitmap);
                                } else {
                                    listener.onFailure(error);
                                }
                            }
                        }
                    };

                    handler.post(success);
                }

                @Override
                protected void finalize() throws Throwable {
                    super.finalize();
                }

                @Override
                public void run() {
                    if (!cancelled) {
                        // This placeholder is never delivered, because onFailure is only called
                        // when bitmap is null.
                        ErrorInfo errorInfo = new ErrorInfo(0, "null");

                        if (!fresh) {
                            // fresh skips only this lookup; the newly decoded bitmap is still
                            // stored in the cache below.
                            Bitmap cached = BitmapCache.peekBitmap(path, options);
                            if (cached != null) {
                                notifyResult(cached, errorInfo);
                                return;
                            }
                        }

                        /*
                        如果不是Asset文件，touch一下修改的时间
                         */
                        if (am == null)
                        {
                            File file = new File(path);
                            if (file.exists()) {
                                file.setLastModified(System.currentTimeMillis());
                            }
                        }

                        Bitmap loaded = decodeScaled(am, path);
                        if (loaded == null) {
                            // A failed decode after cancellation ends silently with no callback.
                            if (cancelled) {
                                return;
                            }
                            errorInfo = new ErrorInfo(1, "bitmap decode error (" + path + ")");
                        } else {
                            BitmapCache.putBitmap(path, loaded, options);
                        }

                        notifyResult(loaded, errorInfo);
                    }
                }
            };

            ThreadHandlers.getInstance().getWorkHandler().post(taskRunnable);
            success = true;
        }

        return success;
    }

    /**
     * compute sample size from given options,
     * under the condition that targeted bitmap will not exceed {@link #screenWidth}
     * and {@link #screenHeight}
     * 根据BitmapFactory.Options确定SampleSize的大小。
     *
     * @param options: options holding the decoded bounds.
     * @return sample sized computed.
     */
    private int computeSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;

        int minW = screenWidth;
        int minH = screenHeight;

        int inSampleSize = 1;

        // Sampling happens only if the image exceeds the screen in at least one dimension.
        if (height > minH || width > minW) {

            //half of the bitmap height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            //Calculate the largest inSampleSize value that is a power of 2 and keeps both
            //height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > minH && (halfWidth / inSampleSize) > minW) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * get screen size
     *
     * @return [0] is width, [1] is height
     */
    private int[] getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
        } catch (Throwable e) {
        }
        // Any failure is swallowed and the zero-initialised metrics are returned; setScreenSize
        // can replace them later.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Reached only when a file-path decode returned null. RGB_565 uses 2 bytes per pixel instead
     * of 4.
     */
    private Bitmap decodeDownsampled(String path) {
        Bitmap ret = null;
        if (context != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;

            // The sample size is the larger size ratio, truncated. For example, 3000x2000 on
            // 1000x1000 gives 3 and 2, so 3. Ratios below 1 truncate to 0, which BitmapFactory
            // treats as 1.
            float widthFactor = (float) opts.outWidth / (float) width;
            float heightFactor = (float) opts.outHeight / (float) height;
            if (widthFactor < heightFactor) {
                width = (int) heightFactor;
            } else {
                width = (int) widthFactor;
            }

            opts.inSampleSize = width;
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            ret = BitmapFactory.decodeFile(path, opts);
        }
        return ret;
    }


    /**
     * fast, synchronous api to get the bitmap that is supposed to be already loaded into cache.
     * this function will check on {@link net.vallara.ads.common.bitmap.BitmapCache#peekBitmap(String, BitmapFactory.Options)}
     * and most of the time return lightly.
     *
     * @param path: path to get bitmap.
     * @return bitmap in cache, when not found, {@link #loadFromFileSync(String)} will be called as
     * a fallback.
     * so this function will mostly return immediately, but sometimes may block.
     */
    public Bitmap getBitmap(String path) {
        // On a cache miss this decodes from disk on the calling thread.
        Bitmap result = BitmapCache.peekBitmap(path, options);
        if (result == null) {
            result = loadFromFileSync(path);
        }

        return result;
    }

    /**
     * cancel loading and all pending downloads.
     */
    public void cancel() {
        // Cancellation is one-way; no method clears the flag.
        cancelled = true;
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                for (CachedDownload t : pendingTasks) {
                    t.cancel();
                }
                pendingTasks.clear();
            }
        };
        // The list is cleared on the work handler, the same thread that adds to pendingTasks in
        // loadOrDownload.
        ThreadHandlers.getInstance().getWorkHandler().post(worker);
    }

    /**
     * set screen size, inSamplesize will be adjusted to match this so that
     * the bitmap is not much bigger than the screen size.
     * a 0 width or height is ignored.
     */
    public void setScreenSize(int w, int h) {
        // A zero dimension leaves both sizes unchanged. A valid size also turns auto-sampling back
        // on.
        if (w != 0 && h != 0) {
            screenWidth = w;
            screenHeight = h;
            setAutoSample(true);
        }
    }

    /**
     * set scheduler for download task management.
     *
     * @param scheduler: the scheduler.
     */
    public void setScheduler(TaskDispatcher scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * make bitmap loader to sample down when decoding bitmap.
     *
     * @param set: sample down or not.
     */
    public void setAutoSample(boolean set) {
        autoSample = set;
    }

    /**
     * load bitmap from url, the local file will be used if it exists.
     * 从url或者缓存下面获取图片
     * @param url:      url to be fetched.
     * @param filePath: file path for saving download. empty for caching to default one.
     * @param listener: load listener to get notify callback.
     * @param progress: progress listener to get notify
     * @return true for request sent, false for instantly done a return.
     */
    public boolean loadOrDownload(final Context context, final String url, String filePath, final BitmapLoadListener listener, DownloadBase.ProgressListener progress) {
        boolean success;

        // The call needs a listener and at least one of url or filePath.
        if ((TextUtils.isEmpty(url) && TextUtils.isEmpty(filePath)) || listener == null) {
            success = false;
        } else {
            if (TextUtils.isEmpty(filePath)) {
                // An empty filePath is replaced by the cache path derived from url.
                filePath = FileUtils.getCacheFilePath(context, url);
            }

            File file = new File(filePath);
            // An existing file is loaded without any check against url. true is returned even if
            // loadFromFile declines.
            if (file.exists()) { //当本地文件存在，直接load
                loadFromFile(filePath, listener);
            }else{
                final Handler handler = new Handler();
                final String finalPath = filePath;
                Runnable loadTask = new Runnable() {
                    @Override
                    public void run() {
                        CachedDownload d = new CachedDownload(context, url, finalPath);
                        d.setListener(new CachedDownload.DownloadListener() {
                            @Override
                            public void onSuccess() {
                                pendingTasks.remove(d);
                                // Posting back first makes loadAsync create its Handler on the
                                // caller's Looper instead of the download thread's.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadFromFile(finalPath, listener);
                                    }
                                });
                            }

                            @Override
                            public void onError(final ErrorInfo error) {
                                pendingTasks.remove(d);
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancelled loader drops the error instead of
                                            // reporting it.
                                            if (!cancelled) {
                                                listener.onFailure(error);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        d.setProgressListener(progress);
                        // Tracking the download lets cancel() stop it.
                        pendingTasks.add(d);

                        // With a scheduler set, the download is queued there; otherwise it starts
                        // at once.
                        if (BitmapLoader.this.scheduler != null) {
                            BitmapLoader.this.scheduler.addTask(d, true);
                        }else{
                            d.start();
                        }
                    }
                };
                ThreadHandlers.getInstance().getWorkHandler().post(loadTask);
            }

            success = true;
        }

        return success;
    }

    /**
     * same as {@link #loadFromFile(String, BitmapLoadListener)}
     * except detailed just like {@link #decodeFromSource(android.content.res.AssetManager, String, android.graphics.BitmapFactory.Options)}
     * 从Asset文件中读取
     * @param context:       used for get AssetsManager from,
     * @param assetFilePath: asset path.
     * @param listener:      listener to get notify
     * @return true for request sent, false for instantly done a return.
     */
    public boolean loadFromAssets(Context context, String assetFilePath, BitmapLoadListener listener) {
        return loadAsync(context.getAssets(), assetFilePath, false, listener);
    }

    /**
     * load bitmap object from path, a listener will be called
     * when actually loaded. but if returns false, no listener will be called.
     *
     * @param path:     path to be loaded from.
     * @param listener: listener to get notify.
     * @return true for request sent, false for instantly done a return.
     */
    public boolean loadFromFile(String path, BitmapLoadListener listener) {
        return loadAsync(null, path, false, listener);
    }

    /**
     * load bitmap synchronously, current thread will be blocked before load finish.
     *
     * @param path: path to be loaded from.
     * @return bitmap if success null if failed.
     */
    public Bitmap loadFromFileSync(final String path) {
        Bitmap decoded = null;

        File file = new File(path);
        // A missing file yields null without decoding. Only file paths are handled here, not
        // assets.
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            decoded = decodeScaled(null, path);
        }

        if (decoded != null) {
            BitmapCache.putBitmap(path, decoded, options);
        }

        return decoded;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * same as {@link #loadFromFile(String, BitmapLoadListener)} but get a guaranteed fresh one,
     * which is not taken from cache.
     *
     * @param path:     path to be loaded from.
     * @param listener: listener to get notify.
     * @return true for request sent, false for instantly done a return.
     */
    public boolean loadFromFileFresh(String path, BitmapLoadListener listener) {
        return loadAsync(null, path, true, listener);
    }

    /**
     * only get bitmap from cache, no more.
     *
     * @param path: path to be get.
     * @return bitmap get, may be null when no such cached bitmap exists.
     */
    public Bitmap getCached(String path) {
        return BitmapCache.getBitmap(path, options);
    }

    /**
     * set preferred bitmap config
     *
     * @param pref: preferred value.
     */
    public void setPreferredConfig(Bitmap.Config pref) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }

        options.inPreferredConfig = pref;
    }

    /**
     * set options used to decode that matters.
     *
     * @param options: options used to decode bitmap.
     */
    public void setOptions(BitmapFactory.Options options) {
        this.options = options;
    }
}
