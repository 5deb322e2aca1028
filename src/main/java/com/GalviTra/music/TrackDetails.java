/*
 * Holds three tag values that never change, all as strings; TrackMetadata adds a title, and detail
 * listeners receive this type.
 */
package com.GalviTra.music;

/**
 * What a track's tags say of where it comes from. Any value may be null when the track lacks it.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
