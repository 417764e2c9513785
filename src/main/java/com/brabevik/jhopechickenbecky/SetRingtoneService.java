/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * asset folder and ringtone type from extras and calls setRingtone. setRingtone picks the public
 * folder, uses open to choose the source stream and copy to write the file, then adds the media
 * store row and sets the system default. The outcome always leaves as a single local broadcast,
 * unless an exception other than the two caught ones escapes.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a RingtoneManager type, adds it to the media store and
 * makes it the default sound of that type. Reports RINGTONE_SET, or ERROR with ERROR_MESSAGE, by
 * local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.brabevik.jhopechickenbecky.SetRingtoneService.";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Success is assumed here and replaced only when setRingtone throws.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setRingtone(item, folder, type);
        } catch (IOException | SecurityException e) {
            // Only IOException and SecurityException are turned into an ERROR broadcast; other
            // exceptions leave the method before any broadcast is sent.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than notification or alarm is written to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream in copy
        // throws IOException, which is reported as ERROR.
        dir.mkdirs();
        File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
        copy(open(item, folder), file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, so the row can have no
        // MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one flag is true; for any other type all three are
        // false, while the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null row URI is thrown as IOException, so the caller reports it as ERROR instead of
        // setting a default it has no URI for.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + file);
        }
        // This writes a system setting; a SecurityException raised here is caught in
        // onHandleIntent and reported.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** An asset track from the playlist's asset folder; a remote track from the audio cache, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            // A null or empty folder means the URI is already the asset path; otherwise "tones"
            // and "bell.wav" give "tones/bell.wav".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // The map may be null or may not hold the track; either way the method falls through to
        // downloading from the URL.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The response code is not checked: for an error status, getInputStream throws
        // IOException, which ends in the ERROR broadcast.
        return connection.getInputStream();
    }

    /**
     * copy owns in: the outer finally closes it even when the output file cannot be created, and
     * the inner finally closes out before in.
     */
    private static void copy(InputStream in, File to) throws IOException
    {
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream; a read can return fewer bytes
                // than the buffer holds, so only n bytes are written.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
