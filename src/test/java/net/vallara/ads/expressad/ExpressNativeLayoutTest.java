/*
 * Builds the Banner from ExpressAdViewTest's helpers with a single DfpNative vendor and no
 * customUiRemoteUrl. It then adds the ad view to a shown layout and waits for the one ad. Finally
 * it checks that the container's title, icon and action slots are filled from the default layout.
 */
package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;

/** A native ad in the Banner, with no theme for the placement, is shown in the default layout. */
@RunWith(RobolectricTestRunner.class)
public class ExpressNativeLayoutTest {

    @Test
    public void nativeAdIsShownInTheDefaultLayout() {
        ExpressAdViewTest.activateBanner(ExpressAdViewTest.banner("DfpNative", "native"));
        FrameLayout frame = ExpressAdViewTest.shownLayout();

        AcbExpressAdView view = new AcbExpressAdView(frame.getContext(), "Banner");
        int[] shown = ExpressAdViewTest.addCountingShown(frame, view);
        ExpressAdViewTest.showAgainAfterSdkStart(frame, shown);

        assertEquals(1, shown[0]);
        AcbNativeAdContainerView container = (AcbNativeAdContainerView) ExpressAdViewTest.adContent(view);
        // assertSame needs the container's title and icon to be the very views found by the
        // layout's ids, not copies of them.
        assertSame(container.getContentView().findViewById(R.id.ad_title), container.getAdTitleView());
        assertSame(container.getContentView().findViewById(R.id.ad_icon), container.getAdIconView());
        assertTrue(container.getAdActionView() instanceof FlashBubbleTextView);
        // Being attached to a window shows the ad content reached the activity's view hierarchy,
        // not only the container.
        assertTrue(container.getAdTitleView().isAttachedToWindow());
    }
}
