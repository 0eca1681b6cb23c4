package com.fendanor.ghostsoundsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the UI thread, then tells its callback on the UI thread
 * whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean success = true;

        for (String path : paths) {
            // &= rather than && so every path is still tried after one fails; a file that does not
            // exist also counts as a failure.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
