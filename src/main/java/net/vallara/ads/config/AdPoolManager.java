/*
 * Keeps one lazily created PlacementController per registered placement name. Names must first be
 * added through addPlacements; getOrCreateLoader returns null for any name not registered.
 * Subclasses decide through shouldLoad whether a placement gets a loader and supply its config.
 * refreshAll pushes fresh configs to existing loaders and creates any that have since become
 * loadable. Every public method locks the manager, and the nested calls work because Java locks
 * are reentrant.
 */
package net.vallara.ads.config;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.concurrent.AppContext;

public abstract class AdPoolManager {

    /**
     * Guarded by the manager's lock, as HashMap is not thread-safe on its own.
     */
    private HashMap<String, PlacementController> placementLoaders = new HashMap<String, PlacementController>();
    /**
     * The contains check before each add keeps names unique, in registration order.
     */
    private CopyOnWriteArrayList<String> registeredPlacements = new CopyOnWriteArrayList<String>();

    public synchronized PlacementController getOrCreateLoader(Context context, PlacementConfig pc) {
        PlacementController loader = null;
        // A null config, for example from loadPlacementConfig, yields null and caches nothing, so
        // refreshAll can try that placement again.
        if (pc != null && registeredPlacements.contains(pc.getPlacementName())) {
            loader = placementLoaders.get(pc.getPlacementName());
            if (loader == null) {
                loader = new PlacementController(context, pc, this);
                placementLoaders.put(pc.getPlacementName(), loader);
            }
        }

        return loader;
    }

    public synchronized void addPlacements(String ... placementNames) {
        if (placementNames != null && placementNames.length > 0) {
            for (String placementName : placementNames) {
                // Names already registered are skipped, even when they have no loader yet.
                if (!registeredPlacements.contains(placementName)) {
                    registeredPlacements.add(placementName);
                    if (!placementLoaders.containsKey(placementName) && shouldLoad(placementName)) {
                        PlacementConfig pc = loadPlacementConfig(placementName);
                        getOrCreateLoader(AppContext.getContext(), pc);
                    }
                }
            }
        }
    }

    protected abstract boolean shouldLoad(String placeId);

    protected abstract PlacementConfig loadPlacementConfig(String placementName);

    public synchronized void refreshAll() {
        for (String placementName : registeredPlacements) {
            if (placementLoaders.containsKey(placementName)) {
                PlacementConfig pc = loadPlacementConfig(placementName);
                PlacementController loader = placementLoaders.get(placementName);
                // The existing loader is reused and given the newly loaded config rather than
                // being replaced.
                loader.updateConfig(pc);
            } else if (shouldLoad(placementName)){
                PlacementConfig pc = loadPlacementConfig(placementName);
                getOrCreateLoader(AppContext.getContext(), pc);
            }
        }
    }
}
