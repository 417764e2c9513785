/*
 * Answers player settings with fixed values: getPlayerType ignores its context and always returns
 * STREAM.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;

/** The player settings; this app streams with its own audio service. */
final class PodcastPreferences
{
    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
