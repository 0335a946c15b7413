/*
 * Marker event with no data; MonitorService rebuilds its watchers when one is posted.
 */
package com.quavinia.prince.events;

public class ReloadEvent {

    public ReloadEvent() {
    }
}
