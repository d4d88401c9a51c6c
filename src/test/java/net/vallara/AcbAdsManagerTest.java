/*
 * Checks that calling AcbAdsManager.init again keeps the state from the first start, and how the
 * two arguments of setConsentLevel drive the consent getters.
 */
package net.vallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.ads.base.config.AdsConfig;

@RunWith(RobolectricTestRunner.class)
public class AcbAdsManagerTest {

    // The first start is the one MyApplication made when the app started.
    @Test
    public void initTwiceKeepsTheFirstStart() {
        // A value set before the repeated init must survive it, and the config from the first
        // start, with banner width 320, must still be readable.
        AdsConfig.setValue("probe", 7);
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());

        assertEquals(7, AdsConfig.getInt(0, "probe"));
        assertEquals(320, AdsConfig.getInt(0, "expressAds", "Banner", "size", "width"));
    }

    @Test
    public void consentLevelsDecideTheGetters() {
        AcbAdsManager manager = AcbAdsManager.getInstance();
        // Before any level is set, consent is expected to be granted.
        assertTrue(manager.isConsentGranted());

        // With levels 4 and 2, all three grant checks are false, and getConsentState returns the
        // second argument, 2.
        manager.setConsentLevel(4, 2);
        assertFalse(manager.isConsentGranted());
        assertFalse(manager.isGdprConsentGranted());
        assertFalse(manager.isPersonalizedAdsAllowed());
        assertEquals(2, manager.getConsentState());

        // Changing only the second argument to 1 allows personalized ads; moving the first
        // argument to 5 with 2 grants GDPR consent.
        manager.setConsentLevel(4, 1);
        assertTrue(manager.isPersonalizedAdsAllowed());

        manager.setConsentLevel(5, 2);
        assertTrue(manager.isGdprConsentGranted());
        manager.setConsentLevel(6, 1);
    }
}
