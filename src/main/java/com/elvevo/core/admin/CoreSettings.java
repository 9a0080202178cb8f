package com.elvevo.core.admin;

import java.util.Map;

/**
 * Terminal settings. Features are switched by name, for example "allowMsrFallback" (a missing
 * value counts as allowed).
 */
public class CoreSettings {
    private final Map<String, Object> features;

    public CoreSettings(Map<String, Object> features) {
        this.features = features;
    }

    public Map<String, Object> getFeatures() {
        return features;
    }
}
