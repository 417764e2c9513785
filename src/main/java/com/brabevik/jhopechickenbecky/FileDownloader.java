/*
 * Downloads one URI per intent on IntentService's single worker thread. onHandleIntent opens an
 * HTTP connection, rejects listed content types, streams the body into TO_PATH plus .tmp and
 * renames that into place, sending local broadcasts at each stage. Cancels arrive as ACTION_CANCEL
 * intents. onStartCommand acts on them at once on the main thread: it cancels the running
 * CancelSignal for that URI and records the URI in cancelledUris, so a queued download of it stops
 * before connecting. runningTask and runningUri are the state the two threads share; they are set
 * before the cancelled check and cleared in finally.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Service that downloads FROM_URI over HTTP to a temporary file beside TO_PATH and renames it to
 * TO_PATH when complete. It reports with local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR), each carrying the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * A cancel is acted on in onStartCommand and still queued to onHandleIntent, where it only
     * clears the mark.
     */
    private static final String ACTION_CANCEL = "com.brabevik.jhopechickenbecky.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.brabevik.jhopechickenbecky.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brabevik.jhopechickenbecky.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.brabevik.jhopechickenbecky.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brabevik.jhopechickenbecky.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.brabevik.jhopechickenbecky.extra.PROGRESS_BYTES";
    /**
     * Put as a long. It is -1 when the server sends no Content-Length, because getContentLength
     * returns -1 then.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.brabevik.jhopechickenbecky.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabevik.jhopechickenbecky.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.brabevik.jhopechickenbecky.FileDownloader.broadcast.";

    /** At most one PROGRESS broadcast each this many ms. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The download that onHandleIntent runs and its URI. Written on the worker thread, read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile CacheTask runningTask;
    /**
     * Compared with the cancel's FROM_URI, so a cancel for another URI leaves the running download
     * alone.
     */
    private volatile String runningUri;

    /** URIs cancelled while their download may still wait in the queue. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // IntentService runs onHandleIntent on this worker, one intent at a time, in arrival
        // order.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be downloading on the worker thread, so
        // the running download sees the cancel. A download still queued finds its URI in
        // cancelledUris; the queued CANCEL intent, handled after it, clears the URI again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded even when the URI is running now, so a cancel that lands before
            // onHandleIntent reaches its cancelled check is still seen.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
            // Read once into a local, because the worker may set runningTask to null between the
            // test and the cancel call.
            CacheTask task = runningTask;
            if (task != null && EqualsUtil.areEqual(runningUri, intent.getStringExtra(EXTRA_FROM_URI))) {
                task.cancel();
            }
        }
        // Passes every intent, CANCEL included, to IntentService's queue, which is why
        // onHandleIntent also receives CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL is handled only after the downloads queued before it, so removing the
        // URI here keeps the mark from cancelling a later request for the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The body goes to a sibling file, e.g. /cache/a.mp3 downloads into /cache/a.mp3.tmp.
        // TO_PATH appears only through the rename after a full read.
        File temp = new File(file.getPath() + ".tmp");
        // Each download gets a fresh signal, so a cancel aimed at an earlier download cannot carry
        // over.
        CacheTask task = new CancelSignal();
        runningTask = task;
        runningUri = fromUri;
        // Sent even when the download is then found cancelled; CANCELLED follows in that case.
        broadcaster.sendBroadcast(reply("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            // Checked after runningTask is set, so a cancel lands here or in the running task.
            if (cancelledUris.remove(fromUri)) {
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
                return;
            }
            // openConnection does not connect yet, so the Accept header set below still applies.
            // getContentType then makes the request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is lowercased with Locale.US, so list entries must be lowercase to match. A
            // null type or a null list skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcaster.sendBroadcast(reply("ERROR", intent)
                        .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unacceptable_content_type, type)));
                return;
            }
            // Only passed on in PROGRESS and never compared with progressBytes, so a wrong or -1
            // length does not stop the read.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long nextProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so after a cancel at most one more chunk
                // of up to 8192 bytes is written.
                while (!task.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // With reads at t, t+200 and t+600 ms, only t and t+600 broadcast, because the
                    // read at t sets the next allowed time to t+500.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL;
                        broadcaster.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            } finally {
                // Both streams close even when a write throws. The output is closed before the
                // rename, so the temp file is complete.
                out.close();
                in.close();
            }
            // A cancel ends the loop just as end of stream does, so only this check tells them
            // apart. The partial temp file is then deleted.
            if (task.isCancelled()) {
                temp.delete();
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
            } else if (temp.renameTo(file)) {
                broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to rename " + temp);
            }
        } catch (IOException e) {
            temp.delete();
            // A read that fails because of a cancel still reports CANCELLED. Only the ERROR reply
            // gets the message, because putExtra binds to the second operand of the conditional.
            broadcaster.sendBroadcast(task.isCancelled() ? reply("CANCELLED", intent) : reply("ERROR", intent)
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, fromUri)));
        } finally {
            // The finally block runs on every exit, including the early returns for a cancelled
            // URI or an unacceptable type.
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit, so a later cancel never targets a finished download.
            runningTask = null;
            runningUri = null;
        }
    }

    /** A broadcast of this service's with the request's extras: FROM_URI, TO_PATH, AUTOPLAY and the rest. */
    private static Intent reply(String name, Intent request) {
        // The category and a copy of all the request's extras let receivers tell which download a
        // broadcast is about. PROGRESS and ERROR add their own extras on top.
        return new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request.getExtras());
    }
}
