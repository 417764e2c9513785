package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;

/** TODO: first form */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
