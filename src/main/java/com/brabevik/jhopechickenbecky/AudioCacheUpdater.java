package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;

/** TODO: first form */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
