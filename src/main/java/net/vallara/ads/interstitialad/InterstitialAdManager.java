/*
 * Process-wide singleton that owns the interstitial preload pool and two lookup tables of views,
 * keyed first by placement and then by style. init takes effect once: it hands every placement key
 * under the "interstitialAds" config map to the pool and registers a listener that refreshes the
 * pool whenever config changes. The lookup methods only read the tables, matching names without
 * regard to case and using "default" entries as fallbacks.
 */
package net.vallara.ads.interstitialad;

import android.app.Application;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.ContainerView.Container;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeInterstitialView;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class InterstitialAdManager
{
    /**
     * Created lazily by getInstance, whose synchronized modifier keeps two threads from building
     * separate instances.
     */
    private static InterstitialAdManager instance = null;

    private boolean initialized = false;

    /**
     * Outer key is the lowercased placement and inner key the lowercased style, with "default"
     * entries as fallbacks at both levels.
     */
    private Map<String, Map<String, NativeInterstitialView>> nativeInterstitials = new HashMap<>();
    private Map<String, Map<String, Container>> containerViews = new HashMap<>();

    private InterstitialAdPool preloadPool;

    /**
     * Static, so it holds the time of the first init in the process, and later calls leave it
     * unchanged.
     */
    private static long initTimeMillis;

    private InterstitialAdManager()
    {
        preloadPool = new InterstitialAdPool();
    }

    public synchronized static InterstitialAdManager getInstance()
    {
        if (instance == null)
        {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    // Falls back to the "default" placement and style when no exact match exists.
    public NativeInterstitialView getNativeInterstitial(String placementKey, String style)
    {
        NativeInterstitialView interstitialView = null;

        // placementKey must be non-null, while style is lowercased only when the placement is
        // found, so a null style passes on the fallback path.
        Map<String, NativeInterstitialView> styleView = nativeInterstitials.get(placementKey.toLowerCase(Locale.ENGLISH));
        if (styleView == null)
        {
            // An unknown placement goes straight to the default placement's default style and
            // ignores the requested style, so ("promo", "dark") with no "promo" entry returns
            // default/default.
            styleView = nativeInterstitials.get("default");
            if (styleView == null)
            {
                return null;
            }
            interstitialView = styleView.get("default");
            return interstitialView;
        }

        interstitialView = styleView.get(style.toLowerCase(Locale.ENGLISH));
        if (interstitialView == null)
        {
            // A known placement with an unknown style falls back to that placement's own "default"
            // style, not the default placement, and may still return null.
            interstitialView = styleView.get("default");
        } else
        {
            return interstitialView;
        }

        return interstitialView;
    }

    public synchronized void init(Application application)
    {
        // The flag turns later calls into no-ops, so the config listener is registered only once.
        if (!this.initialized)
        {
            initTimeMillis = System.currentTimeMillis();
            AdLog.infoWithTag("AcbAdsInit", "AcbInterstitialAdManager  init");
            this.initialized = true;
            preloadPool.addPlacements(AdsConfig.getMap("interstitialAds").keySet().toArray(new String[0]));

            AdsConfig.addListener(new ConfigChangeListener()
            {
                @Override
                public void onConfigChanged()
                {
                    // The refresh is posted to the work handler instead of running inside the
                    // listener callback.
                    ThreadHandlers.getInstance().getWorkHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            preloadPool.refresh();
                        }
                    });
                }
            });
            AdLog.infoWithTag("AcbAdsInit", "AcbInterstitialAdManager  init  end");
        }
    }

    // Falls back to the "default" placement and style when no exact match exists.
    public Container getContainerView(String placementKey, String style)
    {
        Container containerView = null;

        // Resolves with the same rules as getNativeInterstitial, applied to the container table.
        Map<String, Container> styleView = containerViews.get(placementKey.toLowerCase(Locale.ENGLISH));
        if (styleView == null)
        {
            styleView = containerViews.get("default");
            if (styleView == null)
            {
                return null;
            }
            containerView = styleView.get("default");
            return containerView;
        }

        containerView = styleView.get(style.toLowerCase(Locale.ENGLISH));
        if (containerView == null)
        {
            containerView = styleView.get("default");
        } else
        {
            return containerView;
        }

        return containerView;
    }
}
