package com.brabevik.jhopechickenbecky;

/** TODO track info issue: first form */
public class StreamMetadataTask extends MetadataTask<String>
{
    public StreamMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(String... params) { return StreamInfo.empty(); }
}
