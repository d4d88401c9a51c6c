/*
 * Keeps decoded bitmaps in one process-wide LRU memory cache sized in kilobytes. A static
 * initializer sizes the cache at class load. Put, get and peek all build the same key from the
 * caller's key plus the decode options, so one source decoded two ways is stored as two entries.
 * Put and get lock on the cache; peek reads it without the lock.
 */
package net.vallara.ads.common.bitmap;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class BitmapCache {

    private static LruCache<String, Bitmap> memoryCache;

    static {
        // Budget is 2% of the heap limit in KB. For example, a 64 MB limit gives 67108864 / 1024 =
        // 65536 KB, times 2 is 131072, divided by 100 is 1310 KB.
        int maxSizeKb = Math.round(Runtime.getRuntime().maxMemory() / 1024 * 2 / 100);
        initCache(maxSizeKb);
    }

    static Bitmap getBitmap(String key, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // A null cache or an empty key gives null. A miss returns inside the lock, before the
        // Looper check below.
        if (memoryCache != null && !TextUtils.isEmpty(key)) {
            synchronized (memoryCache) {
                String cacheKey = buildKey(key, options);
                bitmap = memoryCache.get(cacheKey);
                if (bitmap == null) return null;
            }
            // Creating a Handler fails on threads without a Looper; no bitmap is returned there.
            try {
                new Handler();
            } catch (Exception ignore) {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Only the first call with a positive size creates the cache. The static block normally makes
     * that call first, so later calls have no effect.
     */
    public static void initCache(int maxSizeKb) {
        if (memoryCache == null && maxSizeKb > 0)
            memoryCache = new BitmapLruCache(maxSizeKb);
    }

    private static class BitmapLruCache extends LruCache<String, Bitmap> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private int byteCount(Bitmap bitmap) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
        }

        /**
         * Sizes are measured in KB to match the budget. A bitmap under 1024 bytes would round to
         * 0, so it counts as 1 to keep it from being stored for free.
         */
        protected int sizeInKb(String key, Bitmap value) {
            int size = byteCount(value) / 1024;
            return (size == 0) ? 1 : size;
        }

        protected void onRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            onRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeInKb(key, value);
        }
    }

    static void putBitmap(String key, Bitmap bitmap, BitmapFactory.Options options) {
        if (bitmap == null || memoryCache == null || TextUtils.isEmpty(key)) return;
        synchronized (memoryCache) {
            String cacheKey = buildKey(key, options);
            memoryCache.put(cacheKey, bitmap);
        }
    }

    /**
     * Same lookup as getBitmap, but without the lock or the Looper check.
     */
    static Bitmap peekBitmap(String key, BitmapFactory.Options options) {
        if (memoryCache == null || TextUtils.isEmpty(key)) return null;
        String cacheKey = buildKey(key, options);
        return memoryCache.get(cacheKey);
    }

    /**
     * Every decode option that changes the result goes into the key. With null options the raw key
     * is used, so that entry is separate from any entry built with options.
     */
    private static String buildKey(String key, BitmapFactory.Options options) {
        if (options == null) {
            return key;
        } else {
            StringBuilder builder = new StringBuilder(key);
            builder.append("_").append(options.inPurgeable ? "T" : "F").append(options.inDensity)
                    .append(options.inDither ? "T" : "F").append(options.inSampleSize)
                    .append(options.inInputShareable ? "T" : "F")
                    .append(options.inPreferredConfig != null ? options.inPreferredConfig.ordinal() : 0)
                    .append(options.inScaled ? "T" : "F").append(options.inScreenDensity).append("_").append(options.inTargetDensity);
            return builder.toString();
        }
    }


}
