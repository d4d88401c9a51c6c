/*
 * Wraps a native ad as an express ad and builds one container view for it, from a named theme, a
 * default layout, or a caller-supplied NativeAdLayout. Each path fills a ViewHolder and passes it
 * to bindViews, which attaches the views that are present and then binds the ad. The container is
 * cached in a field, so the first successful create call fixes the view and later calls return it
 * whatever their arguments. setTargetSizes and setImageBitmapConfig are read only during that
 * first build. startBubbleAnimation needs a built view whose action view is a FlashBubbleTextView,
 * and onRelease stops any pending replay.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.NativeAdLayout;
import net.vallara.ads.base.ExpressVendorConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.layout.FieldBinding;
import net.vallara.ads.expressad.ExpressAdConfig;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.theme.NativeAdThemeManager;

public class ExpressNativeAd extends AcbExpressAd {
    private final AcbNativeAd nativeAd;
    private int iconHeight = 0;
    private int iconWidth = 0;
    private int primaryHeight = 0;
    private int primaryWidth = 0;
    private Bitmap.Config bitmapConfig;
    private AcbNativeAdContainerView containerView;
    private FlashBubbleTextView bubbleView;
    private Handler handler;
    private boolean destroyed;
    private Runnable replayRunnable;
    private int bubbleCount;

    public ExpressNativeAd(AcbNativeAd nativeAd, ExpressAdConfig adConfig) {
        // Reuses the ad's vendor config when it is already an ExpressVendorConfig; otherwise it
        // builds one from the raw config, the placement name and the flash button setting. The
        // cache config must then be a SizeConfig, or the cast throws ClassCastException.
        super((nativeAd.getVendorConfig() instanceof ExpressVendorConfig) ? nativeAd.getVendorConfig() : ExpressVendorConfig.create(nativeAd.getVendorConfig().getRawConfig(), adConfig.getPlacementName(), ((ExpressAdConfig.SizeConfig) adConfig.getCacheConfig()).getFlashButton()));
        this.nativeAd = nativeAd;
        // Forwards every event from the wrapped ad to onNativeAdEvent.
        this.nativeAd.setAdEventListener(new AcbNativeAd.AdEventListener() {
            @Override
            public void onAdEvent(AcbAd nativeAd) {
                onNativeAdEvent();
            }
        });

    }

    /**
     * Tries the configured theme first and falls back to the default layout. It returns null when
     * neither gives a view tagged with a ViewHolder, and it hands the holder to bindViews.
     */
    private AcbNativeAdContainerView createContainerView(Context context, String unit, AcbNativeAd nativeAd) {
        AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(context);

        View themeView = null;
        String type = getConfig().getThemeName();
        if (!TextUtils.isEmpty(type)) {
            long time = System.currentTimeMillis();
            // Receives ViewHolder.class, and the resulting view must carry a ViewHolder as its
            // tag, because the lookup below rejects it otherwise.
            themeView = NativeAdThemeManager.getInstance().createThemeView(context, type, unit, containerView, ExpressNativeAd.ViewHolder.class);
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(getClass().getName(), "getNativeAdThemeView cost time : " + (System.currentTimeMillis() - time) + "ms");
            }
        }
        // Also reached when the theme name is empty, so an unthemed ad always gets the default
        // layout.
        if (themeView == null) {
            AdLog.debugWithTag(getClass().getName(), "getNativeAdThemeView null, try default view");
            themeView = LayoutInflater.from(context).inflate(net.vallara.ads.R.layout.acb_expressad_native_layout, containerView, false);
            if (themeView != null) {
                ExpressNativeAd.ViewHolder viewHolder = new ExpressNativeAd.ViewHolder();
                viewHolder.iconView = themeView.findViewById(net.vallara.ads.R.id.ad_icon);
                viewHolder.titleView = themeView.findViewById(net.vallara.ads.R.id.ad_title);
                viewHolder.subtitleView = themeView.findViewById(net.vallara.ads.R.id.ad_subtitle);
                viewHolder.actionView = themeView.findViewById(net.vallara.ads.R.id.ad_call_to_action);
                viewHolder.primaryView = themeView.findViewById(net.vallara.ads.R.id.ad_cover_img);
                viewHolder.choiceView = themeView.findViewById(net.vallara.ads.R.id.ad_conner);
                // Tagging the holder lets the theme view and the default view share the same
                // lookup below.
                themeView.setTag(viewHolder);
            }
        }
        if (themeView == null) {
            return null;
        }
        ExpressNativeAd.ViewHolder viewHolder = (ExpressNativeAd.ViewHolder) themeView.getTag();
        if (viewHolder == null) {
            AdLog.debugWithTag(getClass().getName(), "viewHolder == null");
            return null;
        }

        bindViews(containerView, themeView, viewHolder, nativeAd);

        return containerView;
    }

    private void bindViews(AcbNativeAdContainerView containerView, View themeView, ViewHolder viewHolder, AcbNativeAd nativeAd) {
        // Width is always match_parent. Height follows the content root, and is match_parent only
        // when the root asks for it; otherwise, including when the root has no layout params, it
        // is wrap_content.
        if (themeView.getLayoutParams() != null && themeView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        containerView.addContentView(themeView);

        View titleView = viewHolder.titleView;
        if (titleView != null && titleView instanceof TextView) {
            containerView.setAdTitleView((TextView) titleView);
        }

        // textView is set only by createCustomView. When it is present, bodyView and subtitleView
        // are skipped entirely.
        View bodyView = viewHolder.textView;
        if (bodyView != null && bodyView instanceof TextView) {
            // A subtitle counts only if it is non-empty after trimming. For example, "  " has no
            // real text, so the view is bound as the body instead.
            if (!TextUtils.isEmpty(nativeAd.getSubtitle()) && !TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                containerView.setAdSubTitleView((TextView) bodyView);
            } else {
                containerView.setAdBodyView((TextView) bodyView);
            }
        } else {
            View bodyView2 = viewHolder.bodyView;
            if (bodyView2 != null && bodyView2 instanceof TextView) {
                containerView.setAdBodyView((TextView) bodyView2);
            }

            View subtitleView = viewHolder.subtitleView;
            if (subtitleView != null && subtitleView instanceof TextView) {
                if (!TextUtils.isEmpty(nativeAd.getSubtitle()) && !TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    containerView.setAdSubTitleView((TextView) subtitleView);
                } else {
                    containerView.setAdBodyView((TextView) subtitleView);
                }
            }
        }

        View actionView = viewHolder.actionView;
        if (actionView != null) {
            containerView.setAdActionView(actionView);
        }
        View choiceView = viewHolder.choiceView;
        if (choiceView != null && choiceView instanceof ViewGroup) {
            containerView.setAdChoiceView((ViewGroup) choiceView);
        }
        View iconView = viewHolder.iconView;
        // An empty icon URL hides the icon view rather than binding it.
        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else if (iconView != null && iconView instanceof AcbNativeAdIconView) {
            // Sizes are applied only when both are positive, so the default of zero leaves the
            // view's own sizing.
            if (iconHeight > 0 && iconWidth > 0) {
                ((AcbNativeAdIconView) iconView).setTargetSizePX(iconWidth, iconHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdIconView) iconView).setBitmapConfig(bitmapConfig);
            }
            containerView.setAdIconView((AcbNativeAdIconView) iconView);
        }
        View primaryView = viewHolder.primaryView;
        if (primaryView != null && primaryView instanceof AcbNativeAdPrimaryView) {
            if (primaryWidth > 0 && primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(primaryWidth, primaryHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(bitmapConfig);
            }
            // The vendor name match ignores case, so "FacebookNative" also gets FIT_CENTER
            // scaling.
            if (nativeAd.getVendorConfig().getVendorName().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }
        // Until this capture succeeds, startBubbleAnimation does nothing.
        if (containerView.getAdActionView() != null && containerView.getAdActionView() instanceof FlashBubbleTextView) {
            bubbleView = (FlashBubbleTextView) containerView.getAdActionView();
        }
        // The ad is bound last, after every slot view has been registered with the container.
        containerView.bindNativeAd(nativeAd);
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.destroy();
    }

    @Override
    public View createView(Context context) {
        // Uses an empty unit string; once a container exists, the unit no longer matters.
        return createThemedView(context, "");
    }

    public View createThemedView(Context context, String unit) {
        // The container is built only once. A failed build leaves the field null, so the next call
        // tries again.
        if (containerView == null) {
            if (nativeAd == null) {
                AdLog.debugWithTag(getClass().getName(), "nativeAd is null");
                return null;
            }
            containerView = createContainerView(context, unit, nativeAd);
            if (containerView == null) {
                AdLog.debugWithTag(getClass().getName(), "createContainerView return null");
                return null;
            }
        }
        return containerView;
    }

    /**
     * Builds the container from caller-supplied layout and view ids. The description view goes
     * into textView, so bindViews picks subtitle or body for it.
     */
    public View createCustomView(Context context, NativeAdLayout config) {
        if (containerView == null) {
            if (nativeAd == null) {
                AdLog.debugWithTag(getClass().getName(), "nativeAd is null");
                return null;
            }
            AcbNativeAdContainerView newContainerView = new AcbNativeAdContainerView(context);


            View contentView = LayoutInflater.from(context).inflate(config.getLayoutId(), newContainerView, false);
            if (contentView == null) {
                AdLog.debugWithTag(getClass().getName(), "create contentView fail");
                return null;
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.actionView = contentView.findViewById(config.getActionViewId());
            viewHolder.textView = contentView.findViewById(config.getDescriptionViewId());
            viewHolder.iconView = contentView.findViewById(config.getIconViewId());
            viewHolder.primaryView = contentView.findViewById(config.getPrimaryViewId());
            viewHolder.titleView = contentView.findViewById(config.getTitleViewId());
            viewHolder.choiceView = contentView.findViewById(config.getChoiceViewId());
            bindViews(newContainerView, contentView, viewHolder, nativeAd);
            // The container is cached only after binding has finished.
            containerView = newContainerView;
        }


        return containerView;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The flag blocks later bubble starts. Nulling the handler makes a pending onAnimationEnd
        // skip its repost.
        destroyed = true;
        if (handler != null) {
            handler.removeCallbacks(replayRunnable);
            handler = null;
        }
    }

    /**
     * Values are in pixels and are read only when the views are bound, so they must be set before
     * the first create call.
     */
    public void setTargetSizes(int iconWidth, int iconHeight, int primaryWidth, int primaryHeight) {
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.primaryWidth = primaryWidth;
        this.primaryHeight = primaryHeight;
    }

    public void setImageBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    /**
     * Plays the animation once right away, then replays it after each end, waiting the configured
     * interval each time, until the maximum count is reached.
     */
    public void startBubbleAnimation() {
        if (destroyed || bubbleView == null) {
            return;
        }
        final ExpressVendorConfig.BubbleConfig bubbleConfig = ((ExpressVendorConfig) getConfig()).getBubbleConfig();
        if (!bubbleConfig.isEnabled()) {
            return;
        }

        bubbleView.setNeedBubble(bubbleConfig.needBubble());
        bubbleView.playAnimation();
        // The no-argument Handler posts to the looper of the calling thread, so the call must come
        // from a thread that has one, normally the main thread.
        handler = new Handler();
        replayRunnable = new Runnable() {
            @Override
            public void run() {
                bubbleView.playAnimation();
            }
        };
        // With maxCount 3, the first end makes bubbleCount 1 and replays, the second makes it 2
        // and replays, and the third makes it 3 and stops, for three plays in total. bubbleCount
        // is never reset, so calling again continues the old count.
        bubbleView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {
            @Override
            public void onAnimationEnd() {
                // A negative count repeats without limit
                if (bubbleConfig.getMaxCount() < 0 || ++bubbleCount < bubbleConfig.getMaxCount()) {
                    // The handler is null after onRelease, so ends that arrive after release
                    // schedule nothing.
                    if (handler != null) {
                        handler.postDelayed(replayRunnable, bubbleConfig.getInterval());
                    }
                }
            }
        });
    }


    /**
     * Holds the views found in a layout. bindViews skips any slot that is null or of the wrong
     * view type.
     */
    public static class ViewHolder {
        @FieldBinding("title")
        public View titleView;
        @FieldBinding("subtitle")
        public View subtitleView;
        @FieldBinding("body")
        public View bodyView;
        @FieldBinding("action")
        public View actionView;
        @FieldBinding("choice")
        public View choiceView;
        @FieldBinding("icon")
        public View iconView;
        @FieldBinding("primary")
        public View primaryView;
        // Only set from a custom layout; shown as subtitle or body depending on the ad
        public View textView;
    }
}
