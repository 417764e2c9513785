/*
 * Checks a remote URL in the background by opening an HTTP connection and reading one byte. A
 * first byte yields an empty StreamInfo. End of stream or an IOException yields null with
 * errorMessage set, which MetadataTask turns into onMetadataError.
 */
package com.brabevik.jhopechickenbecky;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Tells whether a remote track can be read: its first byte comes. It has no stream figures. */
public class HttpMetadataTask extends MetadataTask<String>
{
    public HttpMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try {
            // Only params[0] is used.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream in = connection.getInputStream();
            int first = in.read();
            in.close();
            // -1 means the body ended before any byte arrived, as a zero-length response does.
            if (first == -1) {
                errorMessage = "Empty track: " + params[0];
                return null;
            }
            return StreamInfo.empty();
        } catch (IOException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            // Runs on every path, including both returns of null.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
