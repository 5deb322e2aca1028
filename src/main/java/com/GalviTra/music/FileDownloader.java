/*
 * Downloads one URL to a local file on IntentService's worker thread and reports each stage as a
 * local broadcast through AudioCacheSaver.reply. The response is checked before any byte is
 * written: a non-2xx status or a listed MIME type throws an IOException, which the catch turns
 * into an ERROR broadcast carrying the message. Copying runs in 8 KB blocks with a PROGRESS
 * broadcast after each and stops early once onDestroy sets cancelled. The connection is
 * disconnected in finally on every path.
 */
package com.GalviTra.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, sending ACCEPT_HEADER as Accept. Broadcasts DOWNLOADING when the
 * transfer starts, PROGRESS as bytes arrive and DOWNLOADED at the end. An HTTP error or a type in
 * UNACCEPTABLE_MIME_TYPES ends in ERROR, and a transfer stopped by onDestroy in CANCELLED; neither
 * leaves a file. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every action this service broadcasts.
     */
    private static final String BROADCAST = "com.example.music.FileDownloader.broadcast.";

    /** Set by onDestroy on the main thread while onHandleIntent may still be transferring. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the copy loop sees it after its next read.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TO_PATH must be present, since new File rejects null; it is resolved up front so the
        // catch can delete a partial file.
        File file = new File(intent.getStringExtra("com.example.music.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.music.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Example: 206 passes, while 304 and 404 fail, since only 200 to 299 divide to 2.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before any ';' is compared, so "audio/mpeg; charset=x" matches a
            // listed "audio/mpeg"; a missing type or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type);
            }
            // -1 when the server sends no length, and passed on unchanged in every PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            // Sent only after the checks pass, so an ERROR from them has no DOWNLOADING before it.
            AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADING", intent);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream, or after any read once cancelled is set, without
                // writing that last block.
                for (int count = in.read(buffer); count != -1 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Each progress report is a copy, so the extras on the request stay as they
                    // were for the final broadcast.
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.example.music.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.example.music.extra.TOTAL_BYTES", totalBytes);
                    AudioCacheSaver.reply(this, BROADCAST + "PROGRESS", progress);
                }
            }
            // Checked after try-with-resources has closed both streams, so the partial file is
            // deleted once nothing holds it open.
            if (cancelled) {
                file.delete();
                AudioCacheSaver.reply(this, BROADCAST + "CANCELLED", intent);
            } else {
                AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // If the failure came before the file was opened there is nothing here, and delete
            // just returns false.
            file.delete();
            Intent error = new Intent(intent);
            // ERROR_MESSAGE carries the exception text, such as "HTTP 404 Not Found" from the
            // status check.
            error.putExtra("com.example.music.extra.ERROR_MESSAGE", e.getMessage());
            AudioCacheSaver.reply(this, BROADCAST + "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
