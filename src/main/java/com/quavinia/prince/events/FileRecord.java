package com.quavinia.prince.events;

/**
 * Pairs a path with whether it is enabled.
 */
public class FileRecord {

    public String path;
    public boolean enabled;

}
