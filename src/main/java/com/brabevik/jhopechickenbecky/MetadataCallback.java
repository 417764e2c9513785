/*
 * Receives one of the two calls from MetadataTask.onPostExecute, on the main thread.
 */
package com.brabevik.jhopechickenbecky;

/** Hears the result of a metadata task. */
public interface MetadataCallback
{
    void onMetadataReady(StreamInfo streamInfo);

    void onMetadataError(String errorMessage);
}
