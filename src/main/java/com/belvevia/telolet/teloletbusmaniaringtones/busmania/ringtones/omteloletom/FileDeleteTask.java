/*
 * An AsyncTask that tries to delete every given path and reports one combined boolean.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Gets the result of a FileDeleteTask. */
    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result stays true.
        boolean result = true;
        for (String path : paths) {
            // Keeps going after a failure so every path is tried; a missing file also counts as a
            // failure, because File.delete then returns false.
            if (!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener simply drops the result.
        if (listener != null) listener.onResult(result);
    }
}
