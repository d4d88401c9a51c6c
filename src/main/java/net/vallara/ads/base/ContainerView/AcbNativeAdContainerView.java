/*
 * A FrameLayout that records the parts of a native ad layout, then has an AcbNativeAd bind to it
 * and supply the view to show. Callers register parts through the setters, pass the layout root as
 * contentView, and call bindNativeAd or fillNativeAd; the ad reads the parts back through the
 * getters. Icon and primary views that were not registered are searched for in contentView, and
 * the view the ad returns is added as a child.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.vallara.ads.base.AcbNativeAd;

/**
 * 原生广告容器:登记各部件的 View,然后由广告把内容绑定进来
 * (也以 AdContainerView / NativeAdContainerView 之名被引用)
 */
public class AcbNativeAdContainerView extends FrameLayout {

    private View contentView;
    private TextView adTitleView;
    private TextView adSubTitleView;
    private TextView adBodyView;
    private View adActionView;
    private ViewGroup adChoiceView;
    private ViewGroup adArrowView;
    private View adCornerView;
    private AcbNativeAdIconView adIconView;
    private AcbNativeAdPrimaryView adPrimaryView;

    public AcbNativeAdContainerView(Context context) {
        super(context);
    }

    public AcbNativeAdContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Only records the view, like setContentView; nothing is added to the layout here.
     */
    public void addContentView(View contentView) {
        setContentView(contentView);
    }

    public void setAdTitleView(TextView adTitleView) {
        this.adTitleView = adTitleView;
    }

    public void setAdSubTitleView(TextView adSubTitleView) {
        this.adSubTitleView = adSubTitleView;
    }

    public void setAdBodyView(TextView adBodyView) {
        this.adBodyView = adBodyView;
    }

    public void setAdActionView(View adActionView) {
        this.adActionView = adActionView;
    }

    public void setAdChoiceView(ViewGroup adChoiceView) {
        this.adChoiceView = adChoiceView;
    }

    public void setAdArrowView(ViewGroup adArrowView) {
        this.adArrowView = adArrowView;
    }

    public void setAdIconView(AcbNativeAdIconView adIconView) {
        this.adIconView = adIconView;
    }

    public void setAdPrimaryView(AcbNativeAdPrimaryView adPrimaryView) {
        this.adPrimaryView = adPrimaryView;
    }

    public View getContentView() {
        return contentView;
    }

    public View getAdTitleView() {
        return adTitleView;
    }

    public View getAdSubTitleView() {
        return adSubTitleView;
    }

    public View getAdBodyView() {
        return adBodyView;
    }

    public View getAdActionView() {
        return adActionView;
    }

    public ViewGroup getAdChoiceView() {
        return adChoiceView;
    }

    public View getAdCornerView() {
        return adCornerView;
    }

    public AcbNativeAdIconView getAdIconView() {
        return adIconView;
    }

    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return adPrimaryView;
    }

    /**
     * 绑定广告并把广告的 View 放进容器
     */
    public void fillNativeAd(AcbNativeAd ad, boolean removeOld) {
        // With removeOld false the earlier children stay, so a second bind lays the new ad view
        // over the old one in this FrameLayout.
        if (removeOld) {
            removeAllViews();
        }
        // A registered view wins. Otherwise the first match in contentView is kept, for later
        // binds too, and a null contentView leaves the part null.
        if (adIconView == null) {
            adIconView = findView(contentView, AcbNativeAdIconView.class);
        }
        if (adPrimaryView == null) {
            adPrimaryView = findView(contentView, AcbNativeAdPrimaryView.class);
        }
        // The ad is bound to this container before createView is asked for a view, and contentView
        // is passed along to createView.
        ad.bindContainerView(this);
        View adView = ad.createView(this, getContext(), contentView);
        // A view that already has a parent, such as contentView still attached here when removeOld
        // is false, is skipped, since addView would throw IllegalStateException for it.
        if (adView != null && adView.getParent() == null) {
            addView(adView);
        }
    }

    /**
     * 布局里的图标和大图
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        // Searches depth-first and pre-order: the view itself is tested before its children, and
        // the first match wins. E.g. for a root holding a TextView and then a FrameLayout that
        // contains an icon view, the icon inside the second child is returned. A null view matches
        // nothing and yields null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same as fillNativeAd with removeOld true, so the previous ad's view is removed first.
     */
    public void bindNativeAd(AcbNativeAd ad) {
        fillNativeAd(ad, true);
    }
}
