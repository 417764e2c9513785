/*
 * Holds one reading of the status page. The counts start at 0 and the title at "", and empty()
 * always returns one shared instance.
 */
package com.brabevik.jhopechickenbecky;

/** A stream's figures from its server's status page. */
public class StreamInfo
{
    /** "No stream figures": the screen compares with it by reference. */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so StreamMetadataTask can set it; other classes read it through
     * getSongTitle.
     */
    String songTitle = "";

    static StreamInfo empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }
}
