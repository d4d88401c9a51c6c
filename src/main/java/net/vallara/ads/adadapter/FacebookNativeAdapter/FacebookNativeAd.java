/*
 * Wraps one loaded Facebook NativeAd as an AcbNativeAd so the shared native-ad framework can
 * render, register and release it. FacebookNativeAdapter builds it after a successful load and
 * hands over the NativeAd, which this wrapper then owns and destroys in release(). Rendering goes
 * through the base class's attach hooks: attachIconView and attachPrimaryView create the SDK's
 * AdIconView and MediaView, and attachAdChoices fills the container's AdChoices slot. registerView
 * passes the views those hooks stored to registerViewForInteraction, so it relies on them having
 * run first. Clicks reported by the SDK are forwarded through notifyClicked.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.scheduling.Scheduler;

public class FacebookNativeAd extends AcbNativeAd {
    public static String logTag = null;
    /**
     * Set by attachIconView and later passed to registerViewForInteraction; it stays null until
     * the icon view has been attached.
     */
    private AdIconView adIconView;
    private Scheduler cleaner;
    private NativeAd nativeAd;
    private String primaryViewOption;
    /**
     * Set by attachPrimaryView and passed to registerViewForInteraction together with adIconView;
     * it stays null until the primary view has been attached.
     */
    private MediaView mediaView;

    FacebookNativeAd(AcbAdPlacement acbAdPlacement, NativeAd nativeAd, String primaryViewOption) {
        super(acbAdPlacement);
        this.nativeAd = nativeAd;
        this.primaryViewOption = primaryViewOption.toUpperCase();
        // An empty option falls back to MEDIAVIEW; the stored value is always upper case, so
        // "mediaview" and "MEDIAVIEW" end up the same.
        if (TextUtils.isEmpty(this.primaryViewOption)) {
            this.primaryViewOption = "MEDIAVIEW";
        }
        AdLog.debug(this.primaryViewOption);
        // Replaces the listener the adapter installed for loading, so SDK callbacks now reach this
        // wrapper; only clicks are forwarded, and impressions are only logged.
        this.nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                FacebookNativeAd.this.notifyClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                AdLog.debugWithTag("AcbFBNativeAd", "onLoggingImpression");
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });
    }

    @Override
    protected void attachAdChoices(AcbNativeAdContainerView containerView) {
        // Any views left in the AdChoices slot from an earlier ad are removed before the SDK's
        // AdChoicesView for this ad is added; a container without the slot gets nothing.
        super.attachAdChoices(containerView);
        ViewGroup choicesViewGroup = containerView.getAdChoiceView();
        if (choicesViewGroup != null) {
            choicesViewGroup.removeAllViews();
            choicesViewGroup.setVisibility(View.VISIBLE);
            choicesViewGroup.addView(new AdChoicesView(containerView.getContext(), this.nativeAd, true));
        }
    }

    @Override
    protected void release() {
        super.release();
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
    }

    @Override
    public List<String> getAssetKeys() {
        // Builds a new list on each call, so callers may modify it without affecting later calls.
        List<String> keys = new ArrayList<>();
        keys.add("image");
        keys.add("icon");
        keys.add("title");
        keys.add("body");
        keys.add("subtitle");
        keys.add("callToAction");
        return keys;
    }

    /**
     * (~unsupportedFlags) & loadFlags clears every bit that is set in unsupportedFlags and keeps
     * the rest; for example, flags 0b0110 with unsupported 0b0100 are passed on as 0b0010.
     */
    @Override
    public void loadWithFlags(int loadFlags, boolean lockAd, AcbNativeAd.LoadCallback callback) {
        // Strip the flags this ad type does not support
        super.loadWithFlags((~unsupportedFlags) & loadFlags, lockAd, callback);
    }

    @Override
    protected void attachIconView(Context context, AcbNativeAdIconView iconView) {
        // A new AdIconView is created on each attach, and the field keeps the latest one so
        // registerView hands the SDK the view that is actually on screen.
        adIconView = new AdIconView(context);
        iconView.attachContent(adIconView);
    }

    @Override
    protected void attachPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        mediaView = new MediaView(context);
        primaryView.attachContent(mediaView);
    }

    @Override
    protected void registerView(View container, List<View> viewList) {
        // A non-empty list names the views that should react to clicks; a null or empty list uses
        // the overload that takes only the container, media and icon views.
        if (viewList != null && viewList.size() > 0) {
            nativeAd.registerViewForInteraction(container, mediaView, adIconView, viewList);
        } else {
            nativeAd.registerViewForInteraction(container, mediaView, adIconView);
        }
    }

    @Override
    public boolean hasMissingViews(AcbNativeAdContainerView container) {
        View actionView = container.getAdActionView();
        AcbNativeAdIconView adIcon = container.getAdIconView();
        ViewGroup choicesView = container.getAdChoiceView();
        View cornerView = container.getAdCornerView();
        View titleView = container.getAdTitleView();
        AcbNativeAdPrimaryView adCover = container.getAdPrimaryView();
        // Nothing counts as missing only when the corner, title, AdChoices and action views all
        // exist together with at least an icon or a primary view; for example, a layout with an
        // icon but no primary view passes, while one without an AdChoices slot fails.
        if (cornerView != null && titleView != null && (adIcon != null || adCover != null) && choicesView != null && actionView != null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isValid() {
        // Reports the ad as valid unconditionally.
        return true;
    }

    @Override
    public String getBodyText() {
        return nativeAd.getAdBodyText();
    }

    @Override
    public String getAdvertiser() {
        return this.nativeAd.getAdvertiserName();
    }

    @Override
    public String getSocialContext() {
        return this.nativeAd.getAdSocialContext();
    }

    @Override
    public String getClickUrl() {
        return "AcbFBNativeAd fake url";
    }

    /**
     * No icon URL is exposed, because the icon is drawn by the SDK's AdIconView in attachIconView.
     */
    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getCallToAction() {
        return this.nativeAd.getAdCallToAction();
    }

    @Override
    public String getPrivacyUrl() {
        return "";
    }

    /**
     * Cancels any pending cleaner task and unregisters the views bound by registerView. The
     * NativeAd itself stays alive until release().
     */
    @Override
    public void releaseViews() {
        if (this.cleaner != null) {
            this.cleaner.cancel();
            this.cleaner = null;
        }
        this.nativeAd.unregisterView();
    }
}
