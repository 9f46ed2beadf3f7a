/*
 * Downloads one URL per start on the IntentService worker thread, streaming the body straight into
 * the target file and reporting each stage by local broadcast. The status code and media type are
 * checked before anything is written. PROGRESS broadcasts are spaced out by elapsed time, and the
 * destroyed flag is checked between reads, so a stop cuts the transfer short.
 */
package com.eldatix.sudaisquranoffline;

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

/**
 * Fetches FROM_URI over HTTP, with ACCEPT_HEADER as its Accept header, into TO_PATH off the main
 * thread. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED; ERROR
 * with ERROR_MESSAGE on an HTTP error status, a type in UNACCEPTABLE_MIME_TYPES or an I/O failure;
 * CANCELLED when it is destroyed first. Each broadcast carries the extras it was started with, and
 * only DOWNLOADED leaves a file behind.
 */
public class FileDownloader extends IntentService
{
    /**
     * Minimum gap between PROGRESS broadcasts; the first chunk sends one because lastProgressTime
     * starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Set by onDestroy on the main thread and polled by the worker on each read.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // TO_PATH must be set: new File(null) throws before anything is broadcast.
        File file = new File(intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH"));
        String result = "DOWNLOADED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so the Accept header can still be set before
            // getResponseCode sends the request.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Example: 200 and 206 pass because integer division gives 2, while a 404 fails here,
            // and its code and reason phrase become ERROR_MESSAGE.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing Content-Type gives
            // the empty string, which the list can also name.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.eldatix.sudaisquranoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // Sent only after the checks pass, so an ERROR caused by the status or the type
            // arrives without a DOWNLOADING first.
            send(broadcast("DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgressTime = 0;
                // read returns -1 at the end; destroyed is checked before each chunk is written,
                // so the chunk in hand at cancellation is dropped and not counted.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (destroyed) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // Example: with chunks arriving every 100 ms, about every fifth chunk sends
                    // PROGRESS, carrying the bytes written so far.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        send(broadcast("PROGRESS", intent)
                                .putExtra("com.eldatix.sudaisquranoffline.extra.PROGRESS_BYTES", done)
                                .putExtra("com.eldatix.sudaisquranoffline.extra.TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            // Some IOExceptions carry no message, so toString then gives at least the exception's
            // class name.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any result other than DOWNLOADED deletes the file, so a partial download is not left at
        // TO_PATH.
        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        // ERROR_MESSAGE is put even when it is null, so receivers of DOWNLOADED and CANCELLED get
        // it as null.
        send(broadcast(result, intent).putExtra("com.eldatix.sudaisquranoffline.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Copies every start extra, so receivers see FROM_URI, TO_PATH and anything else the caller
     * added, such as AUDIO_CACHE_FILENAME.
     */
    private Intent broadcast(String word, Intent startIntent)
    {
        Intent intent = new Intent("com.eldatix.sudaisquranoffline.FileDownloader.broadcast." + word);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(startIntent);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
