/*
 * Base of every loaded ad. It records the placement and the load time, takes an expiry from the
 * placement, and routes shown and closed events to the listeners set on it. Expiry is checked
 * lazily in isExpired(), which also fires the expire listener the first time it reports true.
 * destroy() runs only once and leads into release(), whose three hooks subclasses override to free
 * vendor resources.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;

import net.vallara.ads.common.concurrent.AdLog;

/**
 * 所有广告的基类(也以 Ad / Ad2 / BaseAd 之名被引用)
 */
public abstract class AcbAd {

    public interface Listener {
        void onShown(AcbAd ad);

        void onClosed(AcbAd ad);
    }

    public interface ExpireListener {
        void onExpired(AcbAd ad);
    }

    public interface OnCloseListener {
        void onClose(AcbAd ad);
    }

    public boolean shownReported;

    /**
     * 有效期,毫秒;0 表示不过期
     */
    protected long expireTime;

    private final AcbAdPlacement placement;
    /**
     * Wall-clock time at construction; isExpired measures the ad's age from here.
     */
    private final long loadTime;
    private Listener listener;
    private ExpireListener expireListener;
    private OnCloseListener onCloseListener;
    private String requestTag;
    private boolean destroyed;
    private boolean expiredNotified;

    protected AcbAd(AcbAdPlacement placement) {
        this.placement = placement;
        this.loadTime = System.currentTimeMillis();
        // Converts seconds to milliseconds in long arithmetic, so 3600 s gives 3,600,000 ms.
        // Without a placement the expiry is 0, and the ad never expires by time.
        this.expireTime = placement != null ? placement.getExpireSeconds() * 1000L : 0;
    }

    public AcbAdPlacement getPlacement() {
        return placement;
    }

    public AcbAdPlacement getVendorConfig() {
        return placement;
    }

    public AcbAdPlacement getConfig() {
        return placement;
    }

    public float getCpm() {
        return placement != null ? placement.getCpm() : 0;
    }

    public float getPrice() {
        return getCpm();
    }

    public float getWeight() {
        return placement != null ? placement.getWeight() : 0;
    }

    public boolean isExpired() {
        // A destroyed ad counts as expired at once. Otherwise, with expireTime 60,000 and loadTime
        // 1,000, the ad is expired at 61,001 but not at 61,000, because the test is strictly
        // greater.
        boolean expired = destroyed || (expireTime > 0 && System.currentTimeMillis() - loadTime > expireTime);
        // expiredNotified makes the listener fire at most once, even though callers may poll
        // repeatedly. A listener set after the first true result is still notified on the next
        // call, because the flag is only set when a listener is present.
        if (expired && !expiredNotified && expireListener != null) {
            expiredNotified = true;
            expireListener.onExpired(this);
        }
        return expired;
    }

    public boolean isDisabled() {
        return destroyed;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setExpireListener(ExpireListener expireListener) {
        this.expireListener = expireListener;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void applyMinShowTime() {
    }

    public void applyPreloadTimeout() {
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * The identity hash in hex, used in log descriptions to tell instances apart.
     */
    public String getAdId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public String getDescription() {
        return getClass().getSimpleName() + "(" + getAdId() + ") " + placement;
    }

    public String getPackageName() {
        return null;
    }

    public JsonObject getLogType() {
        return null;
    }

    public View createView(Context context) {
        return null;
    }

    public void destroy() {
        // Makes destroy idempotent, so onDestroy and the release hooks run only once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        AdLog.debug("destroy ad " + getDescription());
        onDestroy();
        release();
    }

    public void onDestroy() {
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    /**
     * 释放厂商资源;子类在下列任一钩子里释放
     */
    protected void release() {
        // Dropping these listeners stops later shown and expired callbacks. onCloseListener is
        // kept, so notifyAdClosed still reaches it after release.
        listener = null;
        expireListener = null;
        // The hooks run in the order doRelease, destroyAd, onRelease; a subclass overrides
        // whichever fits.
        doRelease();
        destroyAd();
        onRelease();
    }

    protected void doRelease() {
    }

    protected void destroyAd() {
    }

    protected void onRelease() {
    }

    // events

    protected void notifyAdDisplayed() {
        AdLog.debug("ad shown " + getDescription());
        if (listener != null) {
            listener.onShown(this);
        }
    }

    protected void notifyAdClicked() {
        notifyClicked();
    }

    protected void notifyClicked() {
        AdLog.debug("ad clicked " + getDescription());
    }

    protected void notifyAdClosed() {
        AdLog.debug("ad closed " + getDescription());
        if (listener != null) {
            listener.onClosed(this);
        }
        if (onCloseListener != null) {
            onCloseListener.onClose(this);
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
