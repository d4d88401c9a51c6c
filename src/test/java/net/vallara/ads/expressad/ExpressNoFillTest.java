package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Banner whose vendor has no ad for it leaves the view empty. */
@RunWith(RobolectricTestRunner.class)
public class ExpressNoFillTest {

    @Test
    public void noFillLeavesTheViewEmpty() {
        // Smaato has no ad for an adspace id that names no adspace
        ExpressAdViewTest.activateBanner(ExpressAdViewTest.banner("SmaatoBanner", "-1"));
        FrameLayout frame = ExpressAdViewTest.shownLayout();

        AcbExpressAdView view = new AcbExpressAdView(frame.getContext(), "Banner");
        int[] shown = ExpressAdViewTest.addCountingShown(frame, view);
        // the load ends without an ad
        ExpressAdViewTest.idleUntilShown(shown, 1, 3000);

        assertEquals(0, shown[0]);
        // No wrapper was added for the failed load.
        assertEquals(0, view.getChildCount());
    }
}
