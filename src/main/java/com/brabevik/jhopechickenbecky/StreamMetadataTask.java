/*
 * Runs as the background step of MetadataTask. It derives the status-page URL from the stream URL,
 * reads the whole body, strips tags and parses seven comma-separated fields into a new StreamInfo.
 * Every failure returns null and leaves its reason in errorMessage.
 */
package com.brabevik.jhopechickenbecky;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page, /7.html on the live stream's host and port: one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * maybe inside html tags. The song title may hold commas.
 */
public class StreamMetadataTask extends MetadataTask<String>
{
    public StreamMetadataTask(MetadataCallback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers send the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();

            // Tags are removed before splitting, and the limit of 7 keeps later commas in the
            // title: "3,1,9,100,5,128,A, B" gives the title "A, B".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A body with fewer than seven fields, such as an error page, yields null instead of a
            // partly filled StreamInfo.
            if (fields.length < 7) {
                errorMessage = "Not a status line: " + page;
                return null;
            }
            StreamInfo info = new StreamInfo();
            // Fields follow the order of the status line, not the order of StreamInfo's fields:
            // the stream status is the second field.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (IOException | NumberFormatException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            // connection stays null when URL parsing fails, so only a connection that was actually
            // opened is disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
