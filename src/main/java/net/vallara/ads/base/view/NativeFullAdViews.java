/*
 * Builds a full-screen native ad view. A layout is inflated and wrapped in an ad container, the
 * container is given each child view by id, and then it is filled from the ad. After filling, an
 * empty body is hidden, and a spacer is shown if the body turns out to have fewer than three
 * lines. The container, not the inflated layout, is returned.
 */
package net.vallara.ads.base.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.AcbNativeAd;

public class NativeFullAdViews {


    public static View createNativeFullAdView(final Activity activity, ViewGroup container, AcbNativeAd nativeAd) {
        // attachToRoot is false, so the parent only supplies layout params; the view is attached
        // through the container below.
        View adView = LayoutInflater.from(activity).inflate(R.layout.native_full_ad, container, false);
        final AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(activity);

        containerView.setContentView(adView);
        containerView.setAdTitleView((TextView) adView.findViewById(R.id.ad_title));
        containerView.setAdSubTitleView((TextView) adView.findViewById(R.id.ad_subtitle));
        containerView.setAdBodyView((TextView) adView.findViewById(R.id.ad_body));
        containerView.setAdActionView(adView.findViewById(R.id.ad_action));
        containerView.setAdChoiceView((ViewGroup) adView.findViewById(R.id.ad_choice));
        containerView.setAdArrowView((ViewGroup) adView.findViewById(R.id.ad_arrow));

        // This must run after all the setters so the container knows which view each ad field goes
        // into.
        containerView.fillNativeAd(nativeAd, true);

        if (TextUtils.isEmpty(nativeAd.getBody())) {
            containerView.getAdBodyView().setVisibility(View.GONE);
        }

        final TextView bodyView = (TextView) adView.findViewById(R.id.ad_body);
        // The line count is known only after layout, so the check is posted to run later. For
        // example, a two-line body gives 2 < 3 and shows the fill view above the action view.
        bodyView.post(new Runnable() {
            @Override
            public void run() {
                if (bodyView.getLineCount() < 3) {
                    View spaceView = containerView.findViewById(R.id.above_action_fill_view);
                    spaceView.setVisibility(View.VISIBLE);
                }
            }
        });

        containerView.getAdPrimaryView().setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
        return containerView;
    }

}
