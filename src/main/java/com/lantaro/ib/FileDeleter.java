/*
 * Runs a batch of file deletions as an AsyncTask: doInBackground tries each path and folds the
 * outcomes into one flag, which onPostExecute hands to the optional listener.
 */
package com.lantaro.ib;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean res);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    /**
     * True when every given file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file still exists, so a path that was already
            // missing counts as deleted; with no paths at all the result stays true.
            if (!file.delete() && file.exists())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        if (listener != null)
            listener.onResult(res);
    }
}
