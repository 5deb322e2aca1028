/*
 * Callback through which TrackMetadataLoader hands over the tags it read for a details request.
 */
package com.GalviTra.music;

/**
 * Gets a track's details, or null when none could be read.
 */
public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
