/*
 * Base for vendor native ads. Public getters fall through chains of alternate names to a final
 * hook that returns "", for example getBody to getBodyText to getText, so a subclass may override
 * any link. bindAdView fills the container's text views, AdChoices, icon and primary view, then
 * registers clickable views through setClickableViews, registerView and registerClickableViews.
 * Click and close notifications extend AcbAd's by also calling the listeners set here, and cleanUp
 * drops those listeners before releasing views.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

/**
 * 原生广告(也以 NativeAd 之名被引用)。厂商子类覆盖各取值/绑定钩子,同一职能的几个名字依次调用。
 */
public abstract class AcbNativeAd extends AcbAd {

    public enum AdType {
        APP,
        CONTENT
    }

    public static class ViewOptions {
    }

    public interface LoadCallback {
    }

    public interface CloseListener {
        void onClose(AcbAd ad);
    }

    public interface AdEventListener {
        void onAdEvent(AcbAd ad);
    }

    /**
     * A host receives the ad being shown; in this base getAdHost returns null.
     */
    public interface AdHost {
        void setShowingAd(AcbNativeAd ad);
    }

    protected int mediaViewFlag;
    protected int unsupportedFlags;

    private CloseListener closeListener;
    private AdEventListener adEventListener;

    protected AcbNativeAd(AcbAdPlacement placement) {
        super(placement);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * 正在展示此广告的宿主;没有宿主时为 null
     */
    public AdHost getAdHost() {
        // The base class reports no host; a subclass that tracks where it is shown can override
        // this.
        return null;
    }

    public void cleanUp() {
        // Listeners are cleared before releaseViews, so any notification raised while unbinding no
        // longer reaches them.
        closeListener = null;
        adEventListener = null;
        releaseViews();
    }

    // texts

    public String getTitle() {
        // The title falls back to the advertiser name; if neither is overridden it is "", and
        // bindAdView leaves the title view as it was.
        return getAdvertiser();
    }

    /**
     * The subtitle falls back to the social context.
     */
    public String getSubtitle() {
        return getSocialContext();
    }

    public String getBody() {
        return getBodyText();
    }

    /**
     * The body chain ends at getText, which returns "" in the base.
     */
    public String getBodyText() {
        return getText();
    }

    public String getText() {
        return "";
    }

    /**
     * The icon chain ends at getIconImageUrl.
     */
    public String getIconUrl() {
        return getIconImageUrl();
    }

    public String getIconImageUrl() {
        return "";
    }

    /**
     * The image chain ends at getMainImageUrl.
     */
    public String getImageUrl() {
        return getMainImageUrl();
    }

    public String getMainImageUrl() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public String getStore() {
        return "";
    }

    public String getAdvertiser() {
        return "";
    }

    public String getSponsoredName() {
        return "";
    }

    public String getSocialContext() {
        return "";
    }

    public String getClickUrl() {
        return "";
    }

    public String getPrivacyUrl() {
        return "";
    }

    public List<String> getAssetKeys() {
        return new ArrayList<>();
    }

    public boolean isValid() {
        // Validity here means only that AcbAd does not report the ad as expired.
        return !isExpired();
    }

    public boolean isClickable() {
        return true;
    }

    public boolean hasCustomClickHandling() {
        return false;
    }

    // views

    public boolean hasMissingViews(AcbNativeAdContainerView containerView) {
        return false;
    }

    protected boolean needsDefaultView(AcbNativeAdContainerView containerView) {
        // A default view is needed only when the container has no content view yet.
        return containerView.getContentView() == null;
    }

    public View createView(AcbNativeAdContainerView containerView, Context context, View primaryView) {
        // The base class uses the given primary view unchanged.
        return primaryView;
    }

    /**
     * 容器调用:绑定广告内容(见 bindAdView)
     */
    public void bindContainerView(AcbNativeAdContainerView containerView) {
        // Containers enter here; subclasses may override bindAdView or any hook it calls.
        bindAdView(containerView);
    }

    /**
     * 把广告内容绑定到容器:文字、AdChoices、图标和大图,然后注册可点击的 View
     */
    protected void bindAdView(AcbNativeAdContainerView containerView) {
        Context context = containerView.getContext();
        // setText skips empty values, so fields the vendor does not supply keep whatever text the
        // layout already had.
        setText(containerView.getAdTitleView(), getTitle());
        setText(containerView.getAdSubTitleView(), getSubtitle());
        setText(containerView.getAdBodyView(), getBody());
        setText(containerView.getAdActionView(), getCallToAction());
        // AdChoices, icon and primary view are bound only when the container provides them.
        if (containerView.getAdChoiceView() != null) {
            attachAdChoices(containerView);
        }
        if (containerView.getAdIconView() != null) {
            attachIconView(context, containerView.getAdIconView());
        }
        if (containerView.getAdPrimaryView() != null) {
            bindPrimaryView(context, containerView.getAdPrimaryView());
        }
        // Order is title, body, action, icon and primary view, with null views skipped; the
        // subtitle and AdChoices views are never registered as clickable.
        List<View> clickableViews = new ArrayList<>();
        addIfNotNull(clickableViews, containerView.getAdTitleView());
        addIfNotNull(clickableViews, containerView.getAdBodyView());
        addIfNotNull(clickableViews, containerView.getAdActionView());
        addIfNotNull(clickableViews, containerView.getAdIconView());
        addIfNotNull(clickableViews, containerView.getAdPrimaryView());
        setClickableViews(containerView, clickableViews);
    }

    private static void setText(View view, String text) {
        // Views that are not a TextView, or empty text, leave the view unchanged.
        if (view instanceof TextView && !TextUtils.isEmpty(text)) {
            ((TextView) view).setText(text);
        }
    }

    private static void addIfNotNull(List<View> views, View view) {
        if (view != null) {
            views.add(view);
        }
    }

    protected void attachAdChoices(AcbNativeAdContainerView containerView) {
    }

    protected void attachIconView(Context context, AcbNativeAdIconView iconView) {
    }

    protected void bindPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        // The primary view chain ends at the empty attachPrimaryView hook.
        attachPrimaryView(context, primaryView);
    }

    protected void attachPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
    }

    protected void setClickableViews(View rootView, List<View> clickableViews) {
        // The clickable views chain ends at the empty registerClickableViews hook, which a vendor
        // overrides to register clicks with its SDK.
        registerView(rootView, clickableViews);
    }

    protected void registerView(View rootView, List<View> clickableViews) {
        registerClickableViews(rootView, clickableViews);
    }

    protected void registerClickableViews(View rootView, List<View> clickableViews) {
    }

    public void releaseViews() {
        // The base unbindView does nothing; vendor subclasses detach their views there.
        unbindView();
    }

    public void unbindView() {
    }

    public void recordImpression() {
    }

    public void applyViewFlags(int flags, boolean avoidClickingInvisible, ViewOptions viewOptions) {
    }

    public void loadWithFlags(int flags, boolean lock, LoadCallback loadCallback) {
    }

    // events

    protected void reportClick() {
        notifyClicked();
    }

    protected void notifyNativeAdClicked() {
        notifyClicked();
    }

    /**
     * AcbAd's click notification runs first and the event listener second; reportClick and
     * notifyNativeAdClicked both arrive here.
     */
    @Override
    protected void notifyClicked() {
        super.notifyClicked();
        if (adEventListener != null) {
            adEventListener.onAdEvent(this);
        }
    }

    /**
     * AcbAd's close notification runs first, then the close listener, if one is set.
     */
    @Override
    protected void notifyAdClosed() {
        super.notifyAdClosed();
        if (closeListener != null) {
            closeListener.onClose(this);
        }
    }
}
