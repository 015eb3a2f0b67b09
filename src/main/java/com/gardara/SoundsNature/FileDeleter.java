/*
 * Deletes one file in an AsyncTask and passes the outcome to a listener on the main thread.
 */
package com.gardara.SoundsNature;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, then tells the listener on
 * the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also reports success when delete fails because the file is already gone, so a missing
        // path gives true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
