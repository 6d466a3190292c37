/*
 * Immutable holder for one track: the four strings are final and set only by the constructor,
 * which does no checks.
 */
package com.evrarex.swae.lee.aslamdev;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String location;
    public final String trackType;

    public AudioItem(String title, String description, String location, String trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }
}
