/*
 * Holds a playlist whose fields and track list cannot change, and the two ways one is made.
 * PlaylistBuilder collects tracks from parallel string arrays and passes them to the private
 * constructor. PlaylistFile writes a playlist to a DataOutputStream and reads it back from the
 * app's private storage with load. Both helpers keep a volatile state that another thread may set
 * to cancelled, and they check it before each track, so a cancel stops the work part way and
 * yields no playlist. The public constructor copies a file's playlist, so that file must already
 * hold one, from load or from its one-argument constructor.
 */
package com.GalviTra.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. Playlists are made by PlaylistBuilder or read back from a PlaylistFile,
 * and are not changed afterwards.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String source;
    public final String description;
    public final String category;
    public final String imageUrl;
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String source, String description, String category, String imageUrl, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.description = description;
        this.category = category;
        this.imageUrl = imageUrl;
        // The list is copied and then wrapped, so later additions to the builder's or loader's
        // list never reach this playlist and callers cannot change tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // When file.playlist is still null, as after the no-argument PlaylistFile constructor with
        // no successful load, this throws NullPointerException.
        this(file.playlist.id, file.playlist.name, file.playlist.source, file.playlist.description,
                file.playlist.category, file.playlist.imageUrl, file.playlist.tracks);
    }

    /**
     * A playlist's file in the app's private storage: a marker, the time of writing, the
     * playlist's fields and its tracks. Null fields are written as empty strings.
     */
    public static class PlaylistFile {
        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * First int of every file: write puts it first and load compares it before reading
         * anything else.
         */
        private static final int MARKER = 0x504c5331;

        /** Set to CANCELLED from another thread to stop a read in progress. */
        public volatile State state;
        /**
         * Set by write to the current time and by load to the stored time, but by load only on a
         * complete read.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that does not start
         * with the marker ends in FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A file shorter than the four marker bytes makes readInt throw EOFException,
                // leaving state at READING rather than FAILED.
                if (in.readInt() != MARKER) {
                    state = State.FAILED;
                    return;
                }
                long written = in.readLong();
                // Reads the six fields in the order write puts them: id, name, source,
                // description, category, imageUrl; a null that was written comes back as an empty
                // string.
                String[] fields = new String[6];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.readUTF();
                }
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // A cancel is seen before each track; returning here leaves playlist and
                    // timestampMillis untouched, and try-with-resources still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads match write's
                    // order: url, title, description, type.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], tracks);
                timestampMillis = written;
                // State is set last and is volatile, so a thread that sees DONE also sees the new
                // playlist and timestamp.
                state = State.DONE;
            }
        }

        /**
         * Needs a playlist, or this throws NullPointerException; the stream is neither flushed nor
         * closed here, so the caller owns it.
         */
        public void write(DataOutputStream out) throws IOException {
            timestampMillis = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(timestampMillis);
            for (String field : new String[] {playlist.id, playlist.name, playlist.source, playlist.description, playlist.category, playlist.imageUrl}) {
                writeString(out, field);
            }
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(out, item.url);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type);
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
            // which aborts the write part way.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Makes a playlist from string arrays. cancel() from another thread stops it, and build()
     * then gives null.
     */
    public static class PlaylistBuilder {
        public enum PlaylistBuilderMode { READY, BUILDING, DONE, CANCELLED }

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        public String source;
        public String description;
        public String category;
        public String imageUrl;
        /**
         * Moves from READY to BUILDING on the first addTracks and to DONE on build; cancel sets
         * CANCELLED from any state.
         */
        public volatile PlaylistBuilderMode mode = PlaylistBuilderMode.READY;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized so it cannot fall between build's cancel check and its move to DONE.
         */
        public synchronized void cancel() {
            mode = PlaylistBuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == PlaylistBuilderMode.CANCELLED;
        }

        /**
         * Adds one track per url; track i takes index i of each array.
         */
        public PlaylistBuilder addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            // The check and the set share the lock, so a cancel made just before is not
            // overwritten with BUILDING.
            synchronized (this) {
                if (mode == PlaylistBuilderMode.READY) {
                    mode = PlaylistBuilderMode.BUILDING;
                }
            }
            // Runs outside the lock and checks for a cancel before each track; every array must be
            // at least as long as urls, and longer ones are cut off, so two urls with three titles
            // give two tracks.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(urls[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public synchronized Playlist build() {
            // A cancel made at any point before this call, even after every track was added, makes
            // build return null.
            if (isCancelled()) {
                return null;
            }
            mode = PlaylistBuilderMode.DONE;
            // Each call makes a new Playlist from the list as it stands; tracks added afterwards
            // do not reach it.
            return new Playlist(id, name, source, description, category, imageUrl, tracks);
        }
    }
}
