package com.brabevik.jhopechickenbecky;

/** TODO track info issue: first form */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor>
{
    public AssetMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return StreamInfo.empty(); }
}
