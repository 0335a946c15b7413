package com.quavinia.prince.events;

/**
 * Pairs a feature name with whether it is enabled.
 */
public class FeatureStateEvent {

    public String feature;
    public boolean enabled;

}
