/*
 * Runs MediaMetadataRetriever over one URL in doInBackground and reports in onPostExecute to
 * whichever listener its constructor set. The url and errorCode fields are written on the
 * background thread and read on the main thread; AsyncTask runs onPostExecute after
 * doInBackground. A details listener gets the metadata or null. A Listener gets either the
 * metadata or the URL with its error code.
 */
package com.GalviTra.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a URL's title, artist, album and year off the main thread, and tells its listener on the
 * main thread.
 */
class TrackMetadataLoader extends AsyncTask<String, Void, TrackMetadata> {
    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);

        /** code is -1 for a URL that the retriever refuses, -3 for one it could not read. */
        void onMetadataError(String url, int code);
    }

    private final Listener listener;
    private final TrackDetailsListener detailsListener;
    private String url;
    private int errorCode;

    TrackMetadataLoader(Listener listener) {
        this.listener = listener;
        // Exactly one of the two listeners is non-null, and onPostExecute chooses which to call by
        // testing detailsListener.
        this.detailsListener = null;
    }

    TrackMetadataLoader(TrackDetailsListener detailsListener) {
        this.listener = null;
        this.detailsListener = detailsListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first argument passed to execute is read.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            // extractMetadata gives null for a tag the source lacks, so each field may be null;
            // the finally block still runs before this value is returned.
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IllegalArgumentException e) {
            // This catch must come before the RuntimeException one, because
            // IllegalArgumentException is a RuntimeException and would otherwise get -3.
            errorCode = -1;
        } catch (RuntimeException e) {
            errorCode = -3;
        } finally {
            try {
                // Runs on every path, success or failure, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after one of the catches, so errorCode is -1 or -3 here.
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A details listener gets null on failure, with no URL or code.
        if (detailsListener != null) {
            detailsListener.onTrackDetails(metadata);
        } else if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onMetadataError(url, errorCode);
        }
    }
}
