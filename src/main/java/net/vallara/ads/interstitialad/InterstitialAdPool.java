/*
 * Interstitial-specific preload pool that caches one InterstitialAdSpec per placement, built from
 * that placement's entry in the "interstitialAds" config. It decides which placements preload and
 * rebuilds its cache when config changes.
 */
package net.vallara.ads.interstitialad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.AdPoolManager;
import net.vallara.ads.config.PlacementConfig;

public class InterstitialAdPool extends AdPoolManager
{
    private HashMap<String, InterstitialAdSpec> specs = new HashMap<>();

    // Reloads every known placement from the current config, dropping those no longer configured.
    protected synchronized void refresh()
    {
        // An explicit iterator lets dropped placements be removed through it.remove() without a
        // ConcurrentModificationException, and replacing the value of an existing key does not
        // change the map's structure.
        for (Iterator<Map.Entry<String, InterstitialAdSpec>> it = specs.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, InterstitialAdSpec> entry = it.next();
            String adPlacement = entry.getKey();
            InterstitialAdSpec config = InterstitialAdSpec.create("interstitialad", adPlacement, AdsConfig.getMap(new String[]{"interstitialAds", adPlacement}));
            if (config != null)
            {
                specs.put(adPlacement, config);
            } else
            {
                it.remove();
            }
        }
        refreshAll();
    }

    @Override
    protected boolean shouldLoad(String adPlacement)
    {
        // A missing strategy reads as the empty default and does not preload, so only "session" or
        // "app", in any case, turn preloading on.
        String prePullCond = AdsConfig.getString("", new String[]{"interstitialAds", adPlacement, "preload", "strategy"});
        return "session".equalsIgnoreCase(prePullCond) || "app".equalsIgnoreCase(prePullCond);
    }

    @Override
    protected synchronized PlacementConfig loadPlacementConfig(String adPlacement)
    {
        if (adPlacement == null)
        {
            return null;
        }
        if (specs.get(adPlacement) != null)
        {
            return specs.get(adPlacement);
        }
        // Placements without config are not cached, so each later call retries the lookup and
        // keeps returning null until config appears.
        InterstitialAdSpec config = InterstitialAdSpec.create("interstitialad", adPlacement, AdsConfig.getMap(new String[]{"interstitialAds", adPlacement}));
        if (config != null)
        {
            specs.put(adPlacement, config);
        }
        return config;
    }
}
