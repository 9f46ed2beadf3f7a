/*
 * Loads a saved cache on the IntentService worker thread and reports back only by local broadcast,
 * so a caller starts it with the FILENAME extra and then listens for one of the result actions.
 * The whole file is read before the destroyed flag is checked, so a stop during the read still
 * ends in CANCELLED, and the map is then not registered.
 */
package com.eldatix.sudaisquranoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map off the main thread, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR, and a stop before the end CANCELLED. Each broadcast carries the extras it
 * was started with, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked once, after the read.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
        String result = "ERROR";
        try {
            // getFileStreamPath rejects a name that holds a path separator with
            // IllegalArgumentException, which the catch below turns into ERROR.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheMap.read(file);
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    // A map is registered only when the service was not destroyed, so a cancelled
                    // load never replaces the registered map.
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // result stays ERROR
        }
        Intent resultIntent = new Intent("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
