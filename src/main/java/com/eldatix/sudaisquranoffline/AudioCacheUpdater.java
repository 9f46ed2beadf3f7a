/*
 * Writes one finished download into a named cache file from the worker thread while the service is
 * in the foreground. When that name is registered, the live map itself is changed, so the change
 * shows there too; otherwise a map is read from the file or created, changed, written and then
 * dropped. Path, flag and status are set in that order, so a status listener sees DOWNLOADED only
 * once the path and flag are in place.
 */
package com.eldatix.sudaisquranoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one its
 * app-private file holds, else a new one), which is written back to that file. Broadcasts SAVED,
 * ERROR or CANCELLED with the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read once by the worker, after the map has been
     * changed.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.KEY");
        String result = "ERROR";
        try {
            // A name with a path separator makes getFileStreamPath throw IllegalArgumentException,
            // which the catch turns into ERROR.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // An unreadable existing file throws IOException and ends in ERROR instead of
                // being replaced by a new map.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // An older file at a different path is deleted; a map that was read or newly made has
            // no deletion callback, so no one hears of that deletion.
            map.setFilePath(key, intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // The check comes after the map has been changed, so a registered map keeps the
            // changes even on CANCELLED, and only the file write is skipped.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            // result stays ERROR
        }
        Intent resultIntent = new Intent("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
