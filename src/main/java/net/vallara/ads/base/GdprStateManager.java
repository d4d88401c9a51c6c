/*
 * Holds one process-wide GDPR state code, created lazily under the class lock; it stays at 6 until
 * setGdprState stores another value.
 */
package net.vallara.ads.base;

/**
 * GDPR 状态:4 = 适用,5 = 不适用,6 = 未知
 */
public class GdprStateManager {

    private static GdprStateManager instance;
    private int gdprState = 6;

    public static synchronized GdprStateManager getInstance() {
        if (instance == null) {
            instance = new GdprStateManager();
        }
        return instance;
    }

    public void setGdprState(int gdprState) {
        this.gdprState = gdprState;
    }
}
