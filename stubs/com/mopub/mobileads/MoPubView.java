// Stand-in for the MoPub SDK's banner view MoPubView (com.mopub.mobileads), which no registry serves: no ad server, so a loaded banner has no creative inside.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    /**
     * Keywords are only stored here, while the MoPub SDK sends them with each banner request.
     */
    private String keywords;
    /**
     * This flag is only stored and no banner is ever reloaded, whereas the MoPub SDK refreshes a
     * banner on a timer while autorefresh is on.
     */
    private boolean autorefreshEnabled = true;
    private BannerAdListener bannerAdListener;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        this.autorefreshEnabled = enabled;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    // The result comes later on the main thread; a unit without an id gets no ad (no fill).
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || bannerAdListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                    return;
                }
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bannerAdListener != null) {
                            bannerAdListener.onBannerClicked(MoPubView.this);
                        }
                    }
                });
                bannerAdListener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        setOnClickListener(null);
        removeAllViews();
    }
}
