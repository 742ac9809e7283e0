/*
 * Wraps a single File.delete in an AsyncTask; only the first path is used, and its boolean result
 * reaches the callback on the main thread.
 */
package com.daltavik.sholawatnabifulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is absent or cannot be removed; any later paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
