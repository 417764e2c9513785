/*
 * Deletes the file at the first path on AsyncTask's background thread and passes File.delete's
 * result to the callback on the main thread.
 */
package com.brabevik.jhopechickenbecky;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports to its DeleteCallback whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return new File(paths[0]).delete(); }

    @Override
    protected void onPostExecute(Boolean deleted) { callback.onResult(deleted); }
}
