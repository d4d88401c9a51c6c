/*
 * Adapts a MoPub NativeAd whose base ad is a StaticNativeAd to the AcbNativeAd interface. The
 * constructor extracts the StaticNativeAd and forwards MoPub click events to
 * notifyNativeAdClicked, and the text and image getters read from that static ad. bindAdView
 * prepares the container's content view with the static ad and fills the ad choice slot with a
 * privacy icon; unbindView clears that view again, and destroyAd destroys both MoPub objects.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.List;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.concurrent.AdLog;

public class MopubNativeAd extends AcbNativeAd {
    private Context context;
    /**
     * The content view last prepared in bindAdView; non-null means unbindView still has a view to
     * clear.
     */
    private View contentView;
    private NativeAd nativeAd;
    private StaticNativeAd staticNativeAd;

    public MopubNativeAd(AcbAdPlacement adPlacement, Context context, NativeAd nativeAd) {
        super(adPlacement);
        this.context = context;
        this.nativeAd = nativeAd;
        if (nativeAd != null) {
            BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
            // A base ad that is not a StaticNativeAd leaves this field null, and the getters then
            // return null.
            this.staticNativeAd = baseNativeAd instanceof StaticNativeAd ? (StaticNativeAd) baseNativeAd : null;
        } else {
            this.staticNativeAd = null;
        }
        // Impressions are not forwarded; only clicks reach the base class.
        this.nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
                AdLog.infoWithTag("AcbMopubNativeAd", "onAdClick");
                MopubNativeAd.this.notifyNativeAdClicked();
            }
        });
    }

    @Override
    protected void destroyAd() {
        super.destroyAd();
        this.nativeAd.destroy();
        this.staticNativeAd.destroy();
    }

    @Override
    protected void registerClickableViews(View container, List<View> clickableViews) {
    }

    @Override
    public boolean hasMissingViews(AcbNativeAdContainerView adContainerView) {
        AcbNativeAdIconView iconView = adContainerView.getAdIconView();
        AcbNativeAdPrimaryView mainView = adContainerView.getAdPrimaryView();
        ViewGroup choiceView = adContainerView.getAdChoiceView();
        View cornerView = adContainerView.getAdCornerView();
        View titleView = adContainerView.getAdTitleView();
        // Title, ad choice and corner views are all required, plus at least one of the icon and
        // primary views; for example, with title, choice and corner present but both icon and
        // primary absent, this returns true.
        return choiceView == null || cornerView == null || titleView == null || iconView == null && mainView == null;
    }

    @Override
    protected void bindAdView(final AcbNativeAdContainerView adContainerView) {
        super.bindAdView(adContainerView);
        // Nothing is prepared once the ad is destroyed, although the base bind above has already
        // run.
        if (!this.isDestroyed()) {
            // The whole content view is handed to the static ad and kept so unbindView can later
            // clear that same view.
            this.staticNativeAd.prepare(adContainerView.getContentView());
            this.contentView = adContainerView.getContentView();
            if (adContainerView.getAdChoiceView() != null) {
                ImageView privacyImage = new ImageView(adContainerView.getContext());
                String imgURL = this.staticNativeAd.getPrivacyInformationIconImageUrl();
                final String clickURL = this.staticNativeAd.getPrivacyInformationIconClickThroughUrl();
                // A null or empty privacy image URL falls back to the SDK's built-in privacy
                // drawable; otherwise the image is loaded from the URL.
                if (TextUtils.isEmpty(imgURL)) {
                    Drawable privacyIcon = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(adContainerView.getContext());
                    privacyImage.setImageDrawable(privacyIcon);
                } else {
                    NativeImageHelper.loadImageView(imgURL, privacyImage);
                }
                // Without a click-through URL the icon is still shown but does nothing when
                // tapped.
                if (clickURL != null) {
                    // A tap passes the URL to a MoPub UrlHandler limited to the listed actions:
                    // native or in-app browser, share, and deep links with or without fallback,
                    // with about URLs ignored.
                    privacyImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            (new UrlHandler.Builder())
                                    .withSupportedUrlActions(UrlAction.IGNORE_ABOUT_SCHEME, UrlAction.OPEN_NATIVE_BROWSER, UrlAction.OPEN_IN_APP_BROWSER, UrlAction.HANDLE_SHARE_TWEET, UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK, UrlAction.FOLLOW_DEEP_LINK)
                                    .build().handleUrl(adContainerView.getContext(), clickURL);
                        }
                    });
                }

                adContainerView.getAdChoiceView().setVisibility(View.VISIBLE);
                // 15 dp converted to pixels for this display and truncated to int; at density 2.0
                // this gives a 30 by 30 pixel icon.
                int logoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, adContainerView.getContext().getResources().getDisplayMetrics());
                adContainerView.getAdChoiceView().addView(privacyImage, logoSize, logoSize);
            }
        }
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public String getSocialContext() {
        return null;
    }

    @Override
    public String getTitle() {
        return this.staticNativeAd == null ? null : this.staticNativeAd.getTitle();
    }

    @Override
    public String getText() {
        return this.staticNativeAd == null ? null : this.staticNativeAd.getText();
    }

    @Override
    public String getIconImageUrl() {
        return this.staticNativeAd == null ? null : this.staticNativeAd.getIconImageUrl();
    }

    @Override
    public String getMainImageUrl() {
        return this.staticNativeAd == null ? null : this.staticNativeAd.getMainImageUrl();
    }

    @Override
    public String getCallToAction() {
        return this.staticNativeAd == null ? null : this.staticNativeAd.getCallToAction();
    }

    @Override
    public String getSponsoredName() {
        return "";
    }

    @Override
    public void unbindView() {
        // Guarded by contentView, so a repeat call or a call without a prior bind does nothing;
        // the listener is cleared along with the view.
        if (this.contentView != null) {
            this.staticNativeAd.clear(this.contentView);
            this.staticNativeAd.setNativeEventListener(null);
            this.contentView = null;
        }
    }
}
