/*
 * Wraps a placement's policy map. create is the only way to build one, and a null map becomes an
 * empty HashMap, so policyMap is never null.
 */
package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告展示策略配置(placement 的 "policy")
 */
public class AdPolicy {

    private final Map<String, ?> policyMap;

    private AdPolicy(Map<String, ?> policyMap) {
        this.policyMap = policyMap != null ? policyMap : new HashMap<String, Object>();
    }

    public static AdPolicy create(Map<String, ?> policyMap) {
        return new AdPolicy(policyMap);
    }

    @Override
    public String toString() {
        return "AdPolicy" + policyMap;
    }
}
