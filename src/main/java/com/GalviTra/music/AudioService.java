/*
 * Keeps the last playlist passed to either notify method; loading and expanding both simply
 * replace it.
 */
package com.GalviTra.music;

/**
 * The player's side of the playlist. Playback itself is not part of this code: the player keeps
 * the playlist it was last told of.
 */
public class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
