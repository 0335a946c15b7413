/*
 * Marker event with no data, carried only by its type.
 */
package com.quavinia.prince.events;

public class ResetEvent {


    public ResetEvent() {
    }
}
