/*
 * Posted by MonitorService: true after monitoring starts, false on destroy.
 */
package com.quavinia.prince.events;

public class ServiceStateEvent {

    public boolean started;

    public ServiceStateEvent(boolean started) {
        this.started = started;
    }
}
