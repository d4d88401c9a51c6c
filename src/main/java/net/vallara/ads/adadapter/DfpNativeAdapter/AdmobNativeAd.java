/*
 * Wraps one loaded Google Mobile Ads native ad, either a content ad or an app install ad, behind
 * the AcbNativeAd interface. The constructor picks the kind from whichever ad object is non-null,
 * and each content getter then reads from that object, falling back to an empty string. createView
 * builds a NativeAppInstallAdView or NativeContentAdView around the caller's primaryView. It
 * registers the container's title, body, action, icon and image views as asset views, filtered by
 * the clickable set when setClickableViews has stored one. bindPrimaryView supplies the MediaView
 * that createView later registers. release destroys the ad, drops the view references and tells
 * the listener, so the owning adapter forgets this ad.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.analytics.Analytics;
import net.vallara.ads.common.concurrent.AdLog;

/**
 * The constructor sets at most one of appInstallAd and contentAd, and adType records which; with
 * neither, adType stays null and every content getter returns its empty default.
 */
class AdmobNativeAd extends AcbNativeAd {

    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;
    /**
     * Views allowed to become asset views in createView; while null there is no filter, so every
     * view the container has is registered.
     */
    private Set<View> clickableViews;
    /**
     * Created lazily by bindPrimaryView and reused on later binds; createView hands it to the ad
     * view only in MediaView mode.
     */
    private MediaView mediaView;

    private AdType adType;
    private PrimaryViewType primaryViewType;
    private AdLoadListener listener;
    private String logTag = "AcbLog.AcbAdmobNativeAd";

    /**
     * If both ads are passed, the content ad wins and the app install ad is ignored.
     */
    AdmobNativeAd(AcbAdPlacement placement, NativeContentAd contentAd, NativeAppInstallAd appInstallAd, PrimaryViewType primaryViewType, AdLoadListener listener) {
        super(placement);
        if (contentAd != null) {
            this.adType = AdType.CONTENT;
            this.contentAd = contentAd;
        } else if (appInstallAd != null) {
            this.adType = AdType.APP;
            this.appInstallAd = appInstallAd;
        } else {
            // With no ad, adType stays null, so createView falls through to the base view and
            // hasMissingViews reports nothing missing.
            AdLog.warnWithTag(logTag, "set null ad");
        }
        this.primaryViewType = primaryViewType;
        this.listener = listener;
    }

    /**
     * Chooses whether the ad's main creative is shown as a plain image or through a MediaView,
     * which can also play video.
     */
    enum PrimaryViewType {
        ImageView,
        MediaView;

        static PrimaryViewType DEFAULT = ImageView;

        /**
         * Matching is case-insensitive because the input is upper-cased first, so "mediaview"
         * gives MediaView; null, empty or unknown text gives DEFAULT, which is ImageView.
         */
        static PrimaryViewType parse(String string) {
            if (TextUtils.isEmpty(string)) {
                return DEFAULT;
            } else {
                final String value = string.toUpperCase();
                if (TextUtils.equals(value, "IMAGEVIEW")) {
                    return ImageView;
                } else if (TextUtils.equals(value, "MEDIAVIEW")) {
                    return MediaView;
                } else {
                    return DEFAULT;
                }
            }
        }
    }

    private String getHeadline() {
        CharSequence headline = null;

        if (adType == AdType.APP) {
            if (appInstallAd != null) {
                headline = appInstallAd.getHeadline();
            }
        } else if (adType == AdType.CONTENT) {
            if (contentAd != null) {
                headline = contentAd.getHeadline();
            }
        }
        // A missing headline becomes an empty string, which getTitle treats as a failed read.
        return headline == null ? "" : String.valueOf(headline);
    }

    @Override
    public View createView(AcbNativeAdContainerView adView, Context context, View primaryView) {

        // Only logs whether the ad carries video; nothing below depends on it.
        if (appInstallAd != null) {
            AdLog.debugWithTag(this.getClass().getName(),
                    "AppInstallAd " + (appInstallAd.getVideoController().hasVideoContent() ? "has Video Content" : "does not have Video Content"));
        } else if (contentAd != null) {
            AdLog.debugWithTag(this.getClass().getName(), "ContentAd does not have Video Content");
        }


        View result = null;
        // When the base class asks for its default view, no ad view wrapper is built and the base
        // result is returned.
        if (needsDefaultView(adView)) {
            result = super.createView(adView, context, primaryView);
        } else if (adType == AdType.APP && appInstallAd != null) {
            NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(context);
            // Each asset view is registered only if the container has it and, when a clickable set
            // was stored, that set contains it.
            if (adView.getAdTitleView() != null && (clickableViews == null || clickableViews.contains(adView.getAdTitleView()))) {
                appInstallAdView.setHeadlineView(adView.getAdTitleView());
            }
            if (adView.getAdBodyView() != null && (clickableViews == null || clickableViews.contains(adView.getAdBodyView()))) {
                appInstallAdView.setBodyView(adView.getAdBodyView());
            }
            if (adView.getAdActionView() != null && (clickableViews == null || clickableViews.contains(adView.getAdActionView()))) {
                appInstallAdView.setCallToActionView(adView.getAdActionView());
            }
            if (adView.getAdIconView() != null && (clickableViews == null || clickableViews.contains(adView.getAdIconView()))) {
                // The icon slot takes an ImageView, so the image view inside the icon container is
                // registered, not the container itself.
                if (adView.getAdIconView().getImageView() != null) {
                    appInstallAdView.setIconView(adView.getAdIconView().getImageView());
                }
            }
            // In ImageView mode the primary view's normal image is registered, subject to the
            // clickable filter; in MediaView mode the MediaView from bindPrimaryView is registered
            // without checking the clickable set, and nothing is registered if bindPrimaryView has
            // not created one.
            if (adView.getAdPrimaryView() != null) {
                if (primaryViewType == PrimaryViewType.ImageView) {
                    if (clickableViews == null || clickableViews.contains(adView.getAdPrimaryView())) {
                        ImageView normalImageView = adView.getAdPrimaryView().getNormalImageView();
                        if (normalImageView != null) {
                            appInstallAdView.setImageView(normalImageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView){
                    if (mediaView != null) {
                        appInstallAdView.setMediaView(mediaView);
                    }
                }
            }
            // The ad is attached only after all asset views are set on the wrapper.
            appInstallAdView.setNativeAd(appInstallAd);
            // The caller's primaryView keeps its own width and height inside the wrapper; without
            // layout params both become WRAP_CONTENT.
            ViewGroup.LayoutParams params = primaryView.getLayoutParams();
            appInstallAdView.addView(primaryView, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT :
                            params.width, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
            appInstallAdView.setVisibility(View.VISIBLE);
            result = appInstallAdView;
            // Kept so release can detach the MediaView from this wrapper before destroying the ad.
            this.appInstallAdView = appInstallAdView;
        } else if (adType == AdType.CONTENT && contentAd != null) {
            // Mirrors the app install branch, except that the icon view is registered as the
            // content ad's logo view.
            NativeContentAdView contentAdView = new NativeContentAdView(context);
            if (adView.getAdTitleView() != null && (clickableViews == null || clickableViews.contains(adView.getAdTitleView()))) {
                contentAdView.setHeadlineView(adView.getAdTitleView());
            }
            if (adView.getAdBodyView() != null && (clickableViews == null || clickableViews.contains(adView.getAdBodyView()))) {
                contentAdView.setBodyView(adView.getAdBodyView());
            }
            if (adView.getAdActionView() != null && (clickableViews == null || clickableViews.contains(adView.getAdActionView()))) {
                contentAdView.setCallToActionView(adView.getAdActionView());
            }
            if (adView.getAdIconView() != null && (clickableViews == null || clickableViews.contains(adView.getAdIconView()))) {
                if (adView.getAdIconView().getImageView() != null) {
                    contentAdView.setLogoView(adView.getAdIconView().getImageView());
                }
            }
            if (adView.getAdPrimaryView() != null) {
                if (primaryViewType == PrimaryViewType.ImageView) {
                    if (clickableViews == null || clickableViews.contains(adView.getAdPrimaryView())) {
                        ImageView normalImageView = adView.getAdPrimaryView().getNormalImageView();
                        if (normalImageView != null) {
                            contentAdView.setImageView(normalImageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView){
                    if (mediaView != null) {
                        contentAdView.setMediaView(mediaView);
                    }
                }
            }
            contentAdView.setNativeAd(contentAd);
            ViewGroup.LayoutParams params = primaryView.getLayoutParams();
            contentAdView.addView(primaryView, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT :
                    params.width, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
            contentAdView.setVisibility(View.VISIBLE);
            result = contentAdView;
            this.contentAdView = contentAdView;
        } else {
            // Reached when adType is unset or its ad has already been released.
            result = super.createView(adView, context, primaryView);
        }
        return result;
    }

    @Override
    protected void release() {
        super.release();
        if (appInstallAd != null) {
            // Only a video ad with a built wrapper goes through this: the MediaView is cleared
            // from the wrapper and the ad rebound to it without that view before destroy.
            if (appInstallAd.getVideoController().hasVideoContent() && appInstallAdView != null) {
                appInstallAdView.setMediaView(null);
                appInstallAdView.setNativeAd(appInstallAd);
            }
            // The reference is nulled after destroy, so a second release skips this block and the
            // getters return empty strings.
            appInstallAd.destroy();
            appInstallAd = null;
        }
        if (contentAd != null) {
            if (contentAd.getVideoController().hasVideoContent() && contentAdView != null) {
                contentAdView.setMediaView(null);
                contentAdView.setNativeAd(contentAd);
            }
            contentAd.destroy();
            contentAd = null;
        }
        appInstallAdView = null;
        contentAdView = null;

        if (clickableViews != null) {
            clickableViews.clear();
        }
        clickableViews = null;
        mediaView = null;
        // The listener is told once and then dropped; the adapter's listener clears its nativeAd
        // field in onRelease, so later clicks are no longer credited to this ad.
        if (listener != null) {
            listener.onRelease();
            listener = null;
        }

        // With primaryViewType null, bindPrimaryView matches neither mode and does nothing.
        primaryViewType = null;
    }

    @Override
    public void applyViewFlags(int viewFlags, boolean avoidClickingInvisible, AcbNativeAd.ViewOptions lp) {

        // In MediaView mode the mediaViewFlag bits are cleared before the flags reach the base
        // class; other modes pass them unchanged. For example, flags 0b0110 with a mediaViewFlag
        // of 0b0100 become 0b0010.
        super.applyViewFlags(primaryViewType == PrimaryViewType.MediaView ? (viewFlags & ~mediaViewFlag): viewFlags
                , avoidClickingInvisible, lp);
    }

    @Override
    protected void bindPrimaryView(Context context,final AcbNativeAdPrimaryView adPrimaryView) {
        if (primaryViewType == PrimaryViewType.MediaView) {
            // One MediaView is created per ad and reused by every later bind.
            if (mediaView == null) {
                mediaView = new MediaView(context);
            }

            // A view can have only one parent, so the MediaView is removed from any earlier parent
            // before being handed to this primary view.
            ViewParent parent = mediaView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(mediaView);
            }

            adPrimaryView.setMediaView(mediaView);
        } else if (primaryViewType == PrimaryViewType.ImageView) {
            super.bindPrimaryView(context, adPrimaryView);
        }
    }

    @Override
    protected void setClickableViews(View adView, List<View> clickableViews) {
        // The list is copied into a set for the membership checks in createView, so it must be set
        // before createView for the filter to apply; the list must not be null.
        this.clickableViews = new HashSet<>(clickableViews);
    }


    @Override
    public boolean hasMissingViews(final AcbNativeAdContainerView adView) {
        boolean missingView = false;

        View adTitleView = adView.getAdTitleView();
        View adBodyView = adView.getAdBodyView();
        View adCallToActionView = adView.getAdActionView();
        AcbNativeAdIconView adIconView = adView.getAdIconView();
        View adCornerView = adView.getAdCornerView();
        ViewGroup adChoiceView = adView.getAdChoiceView();

        // When an ad is present, the corner and ad choice views are required, plus a view for each
        // asset the ad provides: title and body for content ads, title, icon and call to action
        // for app install ads. For example, a content ad with a body but no body view counts as
        // missing.
        if (adType == AdType.CONTENT && contentAd != null) {
            if (adCornerView == null || adChoiceView == null
                    || (adTitleView == null && contentAd.getHeadline() != null)
                    || (adBodyView == null && contentAd.getBody() != null)) {
                missingView = true;
            }
        } else if (adType == AdType.APP && appInstallAd != null) {
            if (adCornerView == null || adChoiceView == null
                    || (adTitleView == null && appInstallAd.getHeadline() != null)
                    || (adIconView == null && appInstallAd.getIcon() != null)
                    || (adCallToActionView == null && appInstallAd.getCallToAction() != null)) {
                missingView = true;
            }
        }
        // Without an ad, nothing is reported missing.
        return missingView;
    }

    @Override
    public boolean hasCustomClickHandling() {
        // Returns true; clicks reach this ad through onAdClicked, called from the adapter's
        // listener.
        return true;
    }

    @Override
    public String getBody() {
        CharSequence body = null;

        if (adType == AdType.APP) {
            if (appInstallAd != null) {
                body = appInstallAd.getBody();
            }
        } else if (adType == AdType.CONTENT) {
            if (contentAd != null) {
                body = contentAd.getBody();
            }
        }

        return body == null ? "" : String.valueOf(body);
    }

    @Override
    public String getTitle() {
        String title = getHeadline();

        // If the first read gives an empty title, the headline is read a second time and the
        // outcome is logged as an analytics event with result success or failure; the second value
        // is returned either way.
        if (TextUtils.isEmpty(title)) {
            title = getHeadline();
            if (TextUtils.isEmpty(title)) {
                Analytics.logEvent("AcbAd_getAdmobTitleAgain", "result", "failure");
            } else {
                Analytics.logEvent("AcbAd_getAdmobTitleAgain", "result", "success");
            }
        }
        return title;
    }

    @Override
    public String getStore() {
        return "";
    }

    @Override
    public String getIconUrl() {
        String url = "";

        NativeAd.Image imageItem = null;

        // App install ads supply an icon and content ads a logo; both feed the same icon URL.
        if (adType == AdType.APP) {
            if (appInstallAd != null) {
                imageItem = appInstallAd.getIcon();
            }
        }
        if (adType == AdType.CONTENT) {
            if (contentAd != null) {
                imageItem = contentAd.getLogo();
            }
        }
        if (imageItem == null) {
            return url;
        }

        // Any Error thrown while reading the URI is caught, leaving the empty string as the
        // result.
        try {
            Uri uri = imageItem.getUri();
            if (uri != null) {
                url = uri.toString();
            }
        } catch (Error error) {

        }
        return url;
    }

    @Override
    public String getImageUrl() {
        String url = "";
        List<NativeAd.Image> images = null;
        if (adType == AdType.APP) {
            if (appInstallAd != null) {
                images = appInstallAd.getImages();
            }
        } else if (adType == AdType.CONTENT) {
            if (contentAd != null) {
                images = contentAd.getImages();
            }
        }
        if (images == null || images.isEmpty()) {
            return url;
        }

        // Returns the URI of the first image that has one, skipping null entries, or the empty
        // string if none does. For images [null, an image without a URI, an image with URI u] the
        // result is u.
        for (final NativeAd.Image img : images) {
            Uri imageUri = null;
            if (img != null && (imageUri = img.getUri()) != null) {
                url = imageUri.toString();
                break;
            }
        }
        return url;
    }

    @Override
    public String getCallToAction() {
        CharSequence action = null;

        if (adType == AdType.APP) {
            if (appInstallAd != null) {
                action = appInstallAd.getCallToAction();
            }
        } else if (adType == AdType.CONTENT) {
            if (contentAd != null) {
                action = contentAd.getCallToAction();
            }
        }

        return action == null ? "" : String.valueOf(action);
    }

    public String getAppPrice() {
        return "";
    }

    @Override
    public void recordImpression() {
    }

    /**
     * Called by the adapter's listener from onAdLeftApplication, and passes the click on through
     * the base class's reportClick.
     */
    public void onAdClicked() {
        reportClick();
    }
}
