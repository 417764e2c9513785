package com.brabevik.jhopechickenbecky;

import android.os.AsyncTask;

/** TODO track info issue: first form */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo>
{
    protected final MetadataCallback callback;

    protected MetadataTask(MetadataCallback callback) { this.callback = callback; }
}
