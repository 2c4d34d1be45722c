package com.galrara.ritmo957cubaton;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        File file = new File(paths[0]);
        // A file that was already missing also counts as gone, so the callback sees true either
        // way.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
