package net.vallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AppContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = test.TestApplication.class)
public class AcbAdsManagerTest {

    @Test
    public void initTwiceKeepsTheFirstStart() {
        Application app = RuntimeEnvironment.getApplication();
        AcbAdsManager.getInstance().init(app);
        AdsConfig.setValue("probe", 7);
        AcbAdsManager.getInstance().init(app);

        assertSame(app, AppContext.getContext());
        assertEquals(7, AdsConfig.getInt(0, "probe"));
        assertEquals(320, AdsConfig.getInt(0, "expressAds", "Banner", "size", "width"));
    }

    @Test
    public void consentLevelsDecideTheGetters() {
        AcbAdsManager manager = AcbAdsManager.getInstance();
        assertTrue(manager.isConsentGranted());

        manager.setConsentLevel(4, 2);
        assertFalse(manager.isConsentGranted());
        assertFalse(manager.isGdprConsentGranted());
        assertFalse(manager.isPersonalizedAdsAllowed());
        assertEquals(2, manager.getConsentState());

        manager.setConsentLevel(4, 1);
        assertTrue(manager.isPersonalizedAdsAllowed());

        manager.setConsentLevel(5, 2);
        assertTrue(manager.isGdprConsentGranted());
        manager.setConsentLevel(6, 1);
    }
}
