/*
 * Persists one registered cache map to app-private storage as a foreground service and reports the
 * outcome by local broadcast. onStartCommand raises the notification on the main thread for each
 * start, and the worker thread then looks up the map, writes it, broadcasts and drops the
 * notification.
 */
package com.eldatix.sudaisquranoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name off the main
 * thread, in the foreground, and broadcasts SAVED; ERROR when no map is registered or the write
 * fails, and CANCELLED when it is destroyed first. Each broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read once by the worker before it writes.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Raised on every start, before the intent is queued for the worker, so the service is
        // foreground while writes wait their turn; it is posted on the audio_cache channel.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
        // The map is looked up before the destroyed check but written only when the service is
        // still alive and a map is registered under this name.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // result stays ERROR
            }
        }
        Intent resultIntent = new Intent("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied onto the result, unlike the loader and the updater, which copy
        // every start extra.
        resultIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true removes the notification as well as the foreground state, once the
        // broadcast has been sent.
        stopForeground(true);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
