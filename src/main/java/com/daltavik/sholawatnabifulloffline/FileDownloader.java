/*
 * Adds cancellation to the worker queue. onStartCommand records each download URI in active, and a
 * cancel for an active URI puts it in cancelled, which handle checks before starting, before every
 * read and after the loop. The running connection and its URI sit in volatile fields so the main
 * thread can disconnect it. handle's finally block deletes the part file, drops the URI from
 * active and answers a recorded cancel with CANCELLED.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a ".part" file that
 * becomes TO_PATH once complete. Sends ACCEPT_HEADER and refuses an answer whose type is among
 * UNACCEPTABLE_MIME_TYPES. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, with the request's extras. The CANCEL action
 * stops the download of its FROM_URI, running or waiting.
 */
public class FileDownloader extends CacheWorker {
    static final String ACTION_CANCEL = "com.daltavik.sholawatnabifulloffline.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.daltavik.sholawatnabifulloffline.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    // URIs running or waiting, and those asked to cancel
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private volatile HttpURLConnection connection;
    private volatile String connectionUri;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(AudioCacheService.PARAM_FROM_URI);
        // Anything but CANCEL is a download; its URI is marked active before it is queued, so a
        // cancel that arrives while it waits is accepted.
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            active.add(uri);
            return super.onStartCommand(intent, flags, startId);
        }
        // A cancel for a URI that is neither running nor waiting is answered at once; otherwise
        // handle answers it when it ends.
        if (active.contains(uri)) {
            cancelled.add(uri);
            // Closing the connection ends a read that waits on the server. The close may itself
            // wait for the server, so it runs off the main thread.
            final HttpURLConnection running = connection;
            // Only the connection of this URI is closed; a waiting download is stopped by the
            // check at the start of handle.
            if (running != null && uri.equals(connectionUri)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        running.disconnect();
                    }
                }).start();
            }
        } else {
            reply(intent, "CANCELLED", null);
        }
        // A cancel is not counted in pending, so this stops the service only when no download is
        // queued or running.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    void handle(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.PARAM_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.PARAM_TO_PATH));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection http = null;
        try {
            // Cancelled while waiting; the finally block still sends CANCELLED.
            if (cancelled.contains(uri)) {
                return;
            }
            reply(request, "DOWNLOADING", null);
            http = (HttpURLConnection) new URL(uri).openConnection();
            connectionUri = uri;
            connection = http;
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            // Any status outside 200 to 299 is an error; for example, 404 gives 404 / 100 = 4.
            if (code / 100 != 2) {
                replyError(request, getString(R.string.download_http_error, code));
                return;
            }
            // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                replyError(request, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // An unknown length of -1 becomes 0.
            long total = Math.max(http.getContentLength(), 0);
            target.getParentFile().mkdirs();
            long bytes = 0;
            long lastReport = SystemClock.elapsedRealtime();
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while (!cancelled.contains(uri) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most every 250 ms, so a fast download does not flood
                    // the receivers.
                    if (SystemClock.elapsedRealtime() - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = SystemClock.elapsedRealtime();
                        reportProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(uri)) {
                return;
            }
            // Raises total to the byte count, so a download of unknown length (total 0) ends with,
            // say, 5000 of 5000.
            reportProgress(request, bytes, Math.max(total, bytes));
            // The part file takes the target's name only when complete and not cancelled, so this
            // code never leaves a partial file at TO_PATH.
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_save_error, target.getPath()));
            }
            reply(request, "DOWNLOADED", null);
        } catch (IOException e) {
            // A failure after a cancel is not reported as an error; the finally block sends
            // CANCELLED instead.
            if (!cancelled.contains(uri)) {
                replyError(request, e.toString());
            }
        } finally {
            connection = null;
            if (http != null) {
                http.disconnect();
            }
            part.delete();
            active.remove(uri);
            // remove returns true only if a cancel was recorded, so each cancel gets one CANCELLED
            // reply and the URI can be downloaded again later.
            if (cancelled.remove(uri)) {
                reply(request, "CANCELLED", null);
            }
        }
    }

    private void reportProgress(Intent request, long bytes, long total) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA + "PROGRESS_BYTES", bytes);
        extras.putLong(EXTRA + "TOTAL_BYTES", total);
        reply(request, "PROGRESS", extras);
    }
}
