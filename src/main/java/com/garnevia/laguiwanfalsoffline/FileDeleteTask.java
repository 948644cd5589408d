package com.garnevia.laguiwanfalsoffline;

import android.os.AsyncTask;

/** Deletes a file in the background (thin until the cache issue lands). */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.FALSE;
    }
}
