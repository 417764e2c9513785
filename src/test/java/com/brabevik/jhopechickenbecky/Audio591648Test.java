/*
 * Smoke test: a fresh AppHost, the main screen built and pumped, then a check that no track is
 * loaded and that the list holds three tracks.
 */
package com.brabevik.jhopechickenbecky;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio591648Test {
    @Test
    public void opens() {
        AppHost host = new AppHost();
        Audio591648 activity = Robolectric.buildActivity(Audio591648.class).setup().get();
        host.pump();
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A missing adapter counts as 0, so the assertion fails with a count instead of a
        // NullPointerException.
        assertEquals(3, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
    }
}
