/*
 * Immutable record for one playlist track; the activity reads its title for the list, its URL for
 * downloads and its description for track info.
 */
package com.GalviTra.music;

/**
 * One track of a playlist: where it is, what it is called, what it is about and its MIME type.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
