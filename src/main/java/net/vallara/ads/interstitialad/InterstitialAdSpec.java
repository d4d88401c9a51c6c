/*
 * Placement config for interstitial ads at a fixed 320 by 480 size. create rejects null or empty
 * config, the cache config is an express size config at that size, and the pool config builds each
 * item through AdPlacementFactory.
 */
package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AdPlacementFactory;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.expressad.ExpressAdConfig;

public class InterstitialAdSpec extends PlacementConfig {
    private final int width;
    private final int height;

    public static InterstitialAdSpec create(String adType, String adPlacement, Map<String, ?> config) {
        // The pool in this package treats a null result as an unconfigured placement: refresh
        // drops it and loadPlacementConfig leaves it uncached.
        if (config == null || config.size() == 0) {
            return null;
        }

        return new InterstitialAdSpec(adType, adPlacement, config);
    }

    protected InterstitialAdSpec(String adType, String adPlacement, Map<String, ?> config) {
        super(adType, adPlacement, config);
        width = 320;
        height = 480;
    }

    @Override
    protected VendorCommonConfig createCacheConfig(String adType, Map<String, ?> config) {
        return new ExpressAdConfig.SizeConfig(adType, config, 320, 480);
    }

    @Override
    protected PoolConfig createPoolConfig(final String adPlacement, Map<String, ?> config, VendorCommonConfig commonConfig) {
        return new SpecLoader(config, adPlacement, commonConfig);
    }

    /**
     * Declared as an inner class, so each instance holds a reference to its enclosing spec.
     */
    public class SpecLoader extends PoolConfig {
        protected SpecLoader(Map<String, ?> conf, String adPool, VendorCommonConfig common) {
            super(conf, adPool, common);
        }

        @Override
        protected AcbAdPlacement createItem(Map<String, ?> conf, String adPlacement, VendorCommonConfig common) {
            return AdPlacementFactory.create(conf, adPlacement, common);
        }
    }
}
