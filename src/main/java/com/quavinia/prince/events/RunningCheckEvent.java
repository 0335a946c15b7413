/*
 * Probe event: a registered MonitorService sets running to true when it is posted.
 */
package com.quavinia.prince.events;

public class RunningCheckEvent {

    public boolean running;
}
