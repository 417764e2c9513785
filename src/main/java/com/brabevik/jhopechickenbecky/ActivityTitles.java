/*
 * Maps a screen index to its title: index 0 gets the audio screen's title, and every other index
 * gets the app name.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;

/** The titles of the app's screens, by their index in activity_000_classes. */
final class ActivityTitles
{
    private ActivityTitles() {}

    static String getTitle(Context context, int activityIndex)
    {
        return activityIndex == 0 ? context.getString(R.string.Audio591648_activity_title)
                : context.getString(R.string.app_name);
    }
}
