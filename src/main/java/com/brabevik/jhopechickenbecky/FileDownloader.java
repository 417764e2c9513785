package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;

/** TODO: first form */
public class FileDownloader extends IntentService
{
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
