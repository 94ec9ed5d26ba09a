/*
 * Runs File.delete on the first path given to execute, on a background thread, and passes the
 * result to the callback on the main thread. A missing or undeletable file gives false, and a null
 * callback just drops the result.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** @param result True when the file was deleted. */
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute needs at least one path; any extra paths are
        // ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
