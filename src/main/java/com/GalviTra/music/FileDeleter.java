/*
 * Deletes the given paths on an AsyncTask worker thread and reports one combined result to the
 * callback on the main thread.
 */
package com.GalviTra.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that fails to delete but no longer exists still counts as gone; with no paths
            // at all the result is true.
            if (!file.delete() && file.exists()) {
                allGone = false;
            }
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
