package com.welretia.cn.sub.ad;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The splash view's image cache, sized in bytes.
 */
final class BitmapLruCache extends LruCache<String, Bitmap> {
    BitmapLruCache(SpreadAdView adView, int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
