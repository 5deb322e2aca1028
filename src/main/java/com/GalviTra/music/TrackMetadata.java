/*
 * Adds the title tag to the three values of TrackDetails, so one object carries all four tags the
 * loader extracts.
 */
package com.GalviTra.music;

/**
 * A track's details and its title, as TrackMetadataLoader reads them.
 */
public class TrackMetadata extends TrackDetails {
    public final String title;

    public TrackMetadata(String title, String artist, String album, String year) {
        super(artist, album, year);
        this.title = title;
    }
}
