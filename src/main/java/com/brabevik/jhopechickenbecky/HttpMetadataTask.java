package com.brabevik.jhopechickenbecky;

/** TODO track info issue: first form */
public class HttpMetadataTask extends MetadataTask<String>
{
    public HttpMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(String... params) { return StreamInfo.empty(); }
}
