/*
 * Runs in the background on the first descriptor given: it opens a stream, reads one byte and
 * closes the stream. An empty track or a read failure sets errorMessage and returns null;
 * otherwise it returns StreamInfo.empty().
 */
package com.brabevik.jhopechickenbecky;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Tells whether an asset track can be read: its first byte comes. It has no stream figures. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params)
    {
        try {
            // Closing the stream closes the descriptor too
            InputStream in = params[0].createInputStream();
            int first = in.read();
            in.close();
            // read gives -1 at the end of the stream, which comes at once when the asset holds no
            // bytes.
            if (first == -1) {
                errorMessage = "Empty track";
                return null;
            }
            return StreamInfo.empty();
        } catch (IOException e) {
            errorMessage = e.toString();
            return null;
        }
    }
}
