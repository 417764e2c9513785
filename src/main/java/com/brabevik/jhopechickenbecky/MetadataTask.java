/*
 * Base for AsyncTasks that produce a StreamInfo. A subclass computes it in doInBackground, or sets
 * errorMessage and returns null. onPostExecute chooses the callback method by testing for null.
 */
package com.brabevik.jhopechickenbecky;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background and tells the callback on the main thread: the result,
 * or the error message when doInBackground() returns null. A cancelled task tells it nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo>
{
    protected final MetadataCallback callback;

    /**
     * Stays null unless a subclass sets it, so onMetadataError can receive null.
     */
    protected String errorMessage;

    protected MetadataTask(MetadataCallback callback) { this.callback = callback; }

    @Override
    protected void onPostExecute(StreamInfo result)
    {
        if (result != null) {
            callback.onMetadataReady(result);
        } else {
            callback.onMetadataError(errorMessage);
        }
    }
}
