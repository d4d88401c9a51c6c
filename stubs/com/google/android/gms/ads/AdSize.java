// Stand-in for Google Mobile Ads' AdSize (play-services-ads 15), which no registry serves.
package com.google.android.gms.ads;

public final class AdSize {

    private final int width;
    private final int height;

    // Width and height in dp.
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
