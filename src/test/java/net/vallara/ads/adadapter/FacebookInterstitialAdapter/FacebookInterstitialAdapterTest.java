/*
 * Checks that when the SDK fails a FacebookInterstitial load, no ad is added and the returned
 * ErrorInfo message carries the adapter's prefix.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapterTest;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.PlacementLoadTest;

/** Without fill (here: no network) the real Audience Network SDK fails the load and the adapter reports the SDK's error. */
@RunWith(RobolectricTestRunner.class)
public class FacebookInterstitialAdapterTest {

    @Test
    public void loadFailureCarriesTheSdkError() {
        // as on a device without Play services
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        List<AcbAd> loaded = new ArrayList<>();
        InneractiveInterstitialAdapterTest.configure("FbInter", PlacementLoadTest.vendor("FacebookInterstitial", 1, "fb-1"));
        ErrorInfo error = InneractiveInterstitialAdapterTest.loadInterstitial("FbInter", loaded);

        // No ad may be added on failure.
        assertEquals(0, loaded.size());
        // The message is also passed as the assertion text, so a failure shows the SDK's actual
        // error.
        assertTrue(error.getMessage(), error.getMessage().startsWith("Facebook Interstitial error: "));
    }
}
