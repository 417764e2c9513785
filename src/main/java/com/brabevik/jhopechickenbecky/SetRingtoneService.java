package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;

/** TODO: first form */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
