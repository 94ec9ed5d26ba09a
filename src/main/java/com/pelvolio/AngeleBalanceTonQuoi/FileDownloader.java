/*
 * Each queued request runs on the IntentService's single worker thread, so downloads never overlap
 * and a CANCEL waits behind the downloads queued before it. onStartCommand runs on the main thread
 * and records each cancel in cancelTimes before the cancel is queued, so the worker's read loop
 * can see it at the next chunk. For each download the worker checks for a cancel, then for an
 * existing target, sends DOWNLOADING, makes the HTTP request and checks the response, copies the
 * data in chunks to the .part file, renames it and sends DOWNLOADED. Results leave the service
 * only as local broadcasts.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time. Every broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries all extras of its request, PROGRESS adds
 * PROGRESS_BYTES and TOTAL_BYTES, ERROR adds ERROR_MESSAGE. The file is written as TO_PATH.part
 * and renamed when complete. The CANCEL action cancels the downloads of FROM_URI requested at or
 * before its TIMESTAMP, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * A request with this action carries only FROM_URI and TIMESTAMP; a request with any other
     * action is handled as a download.
     */
    private static final String CANCEL = "com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.action.CANCEL";

    /** Minimum time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Latest cancel time per URI. Written on the main thread by onStartCommand, read by the
     * worker; an entry is dropped when its CANCEL comes out of the queue.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach a running download, so it is recorded before it is queued.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
            // A missing TIMESTAMP reads as 0.
            long time = intent.getLongExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TIMESTAMP", 0);
            // Only a later time replaces the stored one, so cancels that arrive out of order keep
            // the latest; with 200 stored, an incoming 150 leaves 200.
            if (uri != null) {
                Long previous = cancelTimes.get(uri);
                if (previous == null || previous < time) {
                    cancelTimes.put(uri, time);
                }
            }
        }
        // super queues the intent, CANCEL included, so onHandleIntent later sees the cancel in
        // queue order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TIMESTAMP", 0);
        if (CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run, so its mark is no longer needed
            // unless a later cancel replaced it.
            Long time = fromUri != null ? cancelTimes.get(fromUri) : null;
            // Example: cancels at 100 and then 200 leave 200 stored. When the cancel at 100 comes
            // out of the queue, the 200 entry stays; the cancel at 200 removes it.
            if (time != null && time == timestamp) {
                cancelTimes.remove(fromUri);
            }
            return;
        }

        // A download that was queued before its cancel was recorded is dropped here, before any
        // network access.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        String toPath = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TO_PATH");
        File target = new File(toPath);
        // OVERWRITE defaults to false, so an existing target is reported as DOWNLOADED without any
        // request.
        if (target.exists() && !intent.getBooleanExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.OVERWRITE", false)) {
            // A complete file is already there (partial ones only exist as .part).
            broadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        broadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADING", intent);

        // Data goes to a separate .part file, so the target only appears once it is complete, and
        // an existing target survives until the new copy is whole.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code but 200, including other 2xx codes, ends
            // in ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Parameters after ';' are dropped and the result is lowercased, so "audio/mpeg;
                // charset=x" is compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            // 0 when the server gives no length.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // lastProgress starts at 0, so the first chunk is normally reported at once; after
            // that, reports come at most once per PROGRESS_INTERVAL_MILLIS.
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk, before the chunk is written, so a cancel
                    // takes effect within one 16384-byte read and that chunk is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancelled download removes its .part file and leaves any existing target
            // untouched.
            if (cancelled) {
                part.delete();
                broadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // The interval may have skipped the last chunks, so the final count is sent before
            // DOWNLOADED.
            broadcastProgress(intent, done, total);
            // renameTo is not guaranteed to replace an existing file, so the old target is deleted
            // first; this is the point where an OVERWRITE request replaces the old file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            broadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after a bad status or a refused
                // MIME type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long time = fromUri != null ? cancelTimes.get(fromUri) : null;
        // A request counts as cancelled when it is no newer than the cancel: a cancel time of 200
        // stops timestamps 150 and 200, but not 250.
        return time != null && timestamp <= time;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = createBroadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PROGRESS_BYTES", done);
        // TOTAL_BYTES is 0 when the length is unknown, so receivers must not divide by it without
        // a check.
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast("com.pelvolio.AngeleBalanceTonQuoi.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver tell which FROM_URI and TO_PATH an event
        // belongs to.
        intent.putExtras(request);
        return intent;
    }
}
