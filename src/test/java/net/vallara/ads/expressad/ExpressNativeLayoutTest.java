package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;

/** A native ad in the Banner, with no theme for the placement, is shown in the default layout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = test.TestApplication.class)
public class ExpressNativeLayoutTest {

    @Test
    public void nativeAdIsShownInTheDefaultLayout() {
        ExpressAdViewTest.activateBanner(ExpressAdViewTest.banner("DfpNative", "native"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);

        AcbExpressAdView view = new AcbExpressAdView(activity, "Banner");
        final int[] shown = new int[1];
        view.setExpressAdViewListener(ExpressAdViewTest.countShown(shown));
        frame.addView(view);
        view.setAutoSwitchAd(3);
        // the first load starts Google's SDK and fails; when the Banner is shown again it loads the ad
        ExpressAdViewTest.idleUntilShown(shown, 1, 1000);
        ExpressAdViewTest.hideAndShow(frame);
        ExpressAdViewTest.idleUntilShown(shown, 1, 2000);

        assertEquals(1, shown[0]);
        AcbNativeAdContainerView container = (AcbNativeAdContainerView) ExpressAdViewTest.adContent(view);
        assertSame(container.getContentView().findViewById(R.id.ad_title), container.getAdTitleView());
        assertSame(container.getContentView().findViewById(R.id.ad_icon), container.getAdIconView());
        assertTrue(container.getAdActionView() instanceof FlashBubbleTextView);
        assertTrue(container.getAdTitleView().isAttachedToWindow());
    }
}
