/*
 * Keeps a map of downloaded audio keyed by source URI and exposes it to clients both as
 * started-service actions and, through the binder, as direct method calls. Work is handed to
 * separate downloader, loader, saver and updater services by intent, and their local broadcasts
 * come back to four inner receivers that onCreate registers and onDestroy unregisters; each
 * outcome is rebroadcast under an AudioCache action. The map's status callback stamps
 * lastChangeTime, and saveIfChanged starts a save only when that stamp is newer than the start of
 * the last completed save. A static registry keyed by cache file name lets getCache find a map
 * that startSaver or selectCache registered. savingFilename, loadingFilename and
 * pendingLoadFilename keep one save and one load per file name and hold a load back while that
 * same file is being saved.
 */
package com.eldatix.sudaisquranoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder, so bound clients call the AudioCacheApi methods
 * here directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" + file name flags
     * written by markNotFound and read by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that the map in cache belongs to. It stays empty until selectCache
     * sets it, it is the fallback for SAVE_CACHE and LOAD_CACHE without a file name, and each
     * download carries it so the receivers can tell whether a result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds of the last status change or load, set by statusCallback and by the
     * loader receiver.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when the saver reports SAVED, so a cancelled or failed save
     * leaves hasChanges true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Number of download requests still holding the foreground notification; see the comment in
     * queueDownload for where it rises and falls.
     */
    private int activeDownloads;
    /**
     * Installed on every map this service uses; it turns deletions reported by the map into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeletionCallback deletionCallback = new AudioCacheMap.DeletionCallback() {

        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map currently served. selectCache and a merge-and-delete load replace it, and onDestroy
     * sets it to null, after which the accessors return empty defaults and setStatus or
     * setProgress do nothing.
     */
    AudioCacheMap cache = new AudioCacheMap(deletionCallback);
    /**
     * URIs whose downloads this service is tracking. The set is null whenever it is empty, so
     * every reader checks for null first; isPending makes queueDownload ignore a repeat request
     * for a URI in it.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static and shared by every instance in the process. It is created on first registration, so
     * getCache returns null for any name until then.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Name of the file whose load or save is running; an empty string means none, and a second
     * request for the same name is dropped.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A load that was requested while the same file was being saved; the saver receiver starts it
     * once that save ends.
     */
    private String pendingLoadFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * At most one outside listener, set by setStatusListener; null means none.
     */
    private StatusListener externalListener;
    /**
     * Installed on the current map. Each change is stamped in lastChangeTime, broadcast as
     * STATUS_CHANGE, and only then passed to the outside listener.
     */
    private StatusListener statusCallback = new StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService()
    {
        super();
    }

    /**
     * A null cache removes the entry for filename, for example registerCache("a", null) drops "a";
     * an empty or null name is ignored. The map is created lazily as a ConcurrentHashMap so
     * lookups from other threads see registered entries.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns true only after markNotFound stored the flag for this exact name; an empty name
     * always gives false. It is static and takes a Context so it can be called without a running
     * service.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() <= 0) {
            return false;
        }
        boolean notfound = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            notfound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notfound;
    }

    /**
     * A new binder is created for each bind, each holding this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Prepares the notification channel, makes sure a map with statusCallback exists, and
     * registers each receiver only if it is not already registered. All receivers use
     * LocalBroadcastManager, so only broadcasts sent inside this process reach them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the id used in getNotificationBuilder; on
        // Android O and later a notification on an unknown channel is not shown. Low importance
        // with no lights, vibration or badge keeps the progress notification quiet, and it is
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY map, which must not receive this service's callback.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deletionCallback);
        }
        cache.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            // Covers every downloader outcome; each one is handled by its own branch in
            // FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name here means no save is treated as running when the service
                // starts.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for the loader, so the first LOAD_CACHE is never dropped as a
                // duplicate.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it, so it never
     * receives a null intent from a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME extra falls back to currentFilename; if both are empty, saveCache
            // and startLoader return without doing anything.
            String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
            // the last completed save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.DOWNLOAD")) {
            // The extras go unchanged to queueDownload; a missing FROM_URI becomes null, which
            // queueDownload rejects after raising and lowering the counter.
            String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; the outcome reaches the app through broadcasts.
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.eldatix.sudaisquranoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
            // An empty or unknown URI makes deleteCachedFile return false with no broadcast.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no result can arrive while the map is being released.
     * saveIfChanged runs while cache is still set, so the save gets the current map. The callbacks
     * are then detached because the map can stay in the static registry and must not call back
     * into a destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.deletionCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Like setProgress below, this is ignored once onDestroy has cleared cache.
     */
    public void setStatus(String key, CacheStatus status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setProgress (String key, int progress)
    {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setStatusListener(StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. It returns false when there is no map, the URI is empty, or no network
     * is available. For example, an entry marked downloaded whose file still exists ends at READY
     * with an ALREADY_IN_CACHE broadcast, and endDownload takes the counter back to where it was.
     */
    public boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri)) {
            return true;
        }
        // The builder is shared, so the text is cleared here to drop a file name left by an
        // earlier PROGRESS update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised before startForeground. It is lowered by the DOWNLOADED, CANCELLED
        // and ERROR handlers in FileDownloaderReceiver, by AudioCacheUpdaterReceiver, and by
        // endDownload below when no download is started. Only when it falls back to zero is the
        // cache saved and the foreground notification removed.
        activeDownloads = activeDownloads + 1;
        // Uses the same id as the notify call in the PROGRESS handler, so progress updates replace
        // this notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // When the entry is marked downloaded but its file is gone, control falls through and
            // a fresh download is started.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI", fromUri);
                    readyIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(readyIntent);
                    endDownload();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                // The directory is created before a path inside it is handed to the downloader;
                // the mkdirs result is not checked.
                new File(cache.getDirectory()).mkdirs();
                // A new path is stored in the entry before the download starts, and TO_PATH is
                // read back from the map.
                String path = cache.newFilePath(fromUri);
                cache.setFilePath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now; the result may arrive after
                // selectCache switched to another file, and the receiver then routes it to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite parameter only
                // decides whether the cached-copy shortcut above is skipped.
                downloadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is the only type passed in the downloader's list of unacceptable MIME
                // types.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.eldatix.sudaisquranoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending only after the downloader was started; the DOWNLOADING handler
                // marks it again, which the set ignores.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or no network is available; the counter
        // raised above is lowered again.
        endDownload();
        return false;
    }

    /**
     * Lowers activeDownloads for a request that starts no download, as the receivers do when one
     * ends.
     */
    private void endDownload()
    {
        // For example, with one active download the counter goes from 1 to 0, changes are saved
        // and the notification is removed. The clamp keeps the counter from going below zero.
        activeDownloads = activeDownloads - 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String fromUri)
    {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Both values are milliseconds; for example, a change at 1500 after a save started at 1000
     * gives true, and equal values give false.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true whenever the entry is marked downloaded, even if its path is empty or the file
     * is missing, and false when there is no map, the URI is empty, or the entry is not marked
     * downloaded. An existing file is deleted by a FileDeleteTask, and the entry is updated only
     * in its callback.
     */
    public boolean deleteCachedFile(final String fromUri)
    {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cache.isDownloaded(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success)
                                {
                                    // The flag is cleared only after a successful delete; on
                                    // failure the entry stays marked downloaded and an ERROR is
                                    // broadcast.
                                    if (success) {
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheStatus.READY);
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        }
                        // The file is already missing, so the entry is reset at once and no
                        // DELETED broadcast is sent.
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheStatus.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves to currentFilename; startSaver ignores an empty name, so nothing is saved before
     * selectCache has run.
     */
    private void saveIfChanged()
    {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Like the accessors below, it answers from the current map, or with an empty default once
     * onDestroy has cleared it.
     */
    public CacheItem getItem(String key)
    {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public void setEntryFlag(String key, boolean value)
    {
        if (cache != null) {
            cache.setFlag(key, value);
        }
    }

    public boolean hasEntry(String key)
    {
        return cache != null ? cache.hasEntry(key) : false;
    }

    public boolean isDownloaded(String key)
    {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public String getFilePath(String key)
    {
        return cache != null ? cache.getFilePath(key) : "";
    }

    /**
     * Saves the current map under the given name even when it differs from currentFilename; the
     * map is then also registered under that name.
     */
    void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a file whose save is still running. The map
     * is registered under the name before the saver starts, and the start time is kept for
     * lastSaveTime. Because startForegroundService is used, the saver has to enter the foreground
     * soon after it starts on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        saveIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    /**
     * Built once and reused, so text and progress set by one update carry into the next unless
     * they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(final String filename)
    {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * With no registered map for filename, a new empty map becomes current, is registered, and a
     * load is started; the previous map is dropped without merging. With a registered map, the
     * callbacks move to it and, when save is true and it is a different map, the previous entries
     * are merged into it. currentFilename is updated last in both cases.
     */
    void selectCache(String filename, boolean save)
    {
        AudioCacheMap localCache = AudioCacheService.getCache(filename);
        if (localCache == null) {
            cache = new AudioCacheMap(deletionCallback);
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            localCache.deletionCallback = deletionCallback;
            localCache.statusCallback = statusCallback;
            if (save && cache != null && localCache != cache) {
                localCache.merge(cache);
            }
            cache = localCache;
        }
        currentFilename = filename;
    }

    /**
     * Drops a request for the file already loading and defers one for the file being saved. The
     * loader is started with startService, not as a foreground service.
     */
    void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        // A load of the file being saved waits until that save ends.
        if (filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        // Clears the deferred request when it is the one now being started.
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call with a null URI or before any download was added.
     */
    boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The status goes out as its enum name under STATUS, and the key goes under FILE.
     */
    private void sendStatusChange(String key, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldatix.sudaisquranoffline.extra.STATUS", status.name());
        intent.putExtra("com.eldatix.sudaisquranoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendDownloaded(String fromUri, String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    void sendDeleted(String fromUri, String path)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures that have no message.
     */
    void sendError()
    {
        Intent intent = new Intent();
        intent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldatix.sudaisquranoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries either a cache key or a cache file name, depending on the caller.
     */
    void sendErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldatix.sudaisquranoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.eldatix.sudaisquranoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void sendLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    void sendCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Static so it can take any Context; apply writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
           }
        }
    }
    /**
     * Each action has its own if, and only one can match a given intent. A result is handled when
     * it came from the current cache file or its URI has an entry in the current map; a missing
     * AUDIO_CACHE_FILENAME extra counts as not current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String originFilename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean isFromCurrentCache = originFilename != null && originFilename.equals(currentFilename);
            if ("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
                // The URI is marked pending so queueDownload ignores a repeat request while this
                // download runs.
                if (fromUri != null && fromUri.length() > 0 && (isFromCurrentCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH");
                        // The entry is marked downloaded before its status changes to DOWNLOADED.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent only when AUTOPLAY was set; if it was
                        // cancelled, the exception is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* Do nothing */
                                }
                            }
                        }
                        // This must be read before the key is removed from pendingDownloads below,
                        // because isPending would turn false afterwards. It is the same test
                        // CANCELLED and ERROR use before they decrement activeDownloads.
                        boolean countedInActiveDownloads = isFromCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        // Lowers the counter only for a download this service counted; at zero it
                        // saves changes and removes the notification.
                        if (countedInActiveDownloads) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the branch above when the entry also exists in the
                    // current map. The owning cache file is updated by AudioCacheUpdater, which
                    // gets all original extras plus file name, key and path, and it reports back
                    // to AudioCacheUpdaterReceiver.
                    if (!isFromCurrentCache) {
                        // the download belongs to another cache file, so that file is updated separately
                        String toPath = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH");
                        if (originFilename != null && !originFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.eldatix.sudaisquranoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.eldatix.sudaisquranoffline.extra.AUDIO_CACHE_FILENAME", originFilename);
                            updateIntent.putExtra("com.eldatix.sudaisquranoffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.eldatix.sudaisquranoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // The notification text is the part of TO_PATH after the last '/', or after the last
            // '\' when there is no '/'. For example "/data/a/b.mp3" gives "b.mp3", and a path
            // without separators is shown whole. The byte counts are cast to int for setProgress.
            if ("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentCache || cache.hasEntry(fromUri)) {
                    long progress = intent.getLongExtra("com.eldatix.sudaisquranoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.eldatix.sudaisquranoffline.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String toPath = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.TO_PATH");
                    if (toPath != null) {
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) {
                            sep = toPath.lastIndexOf('\\');
                        }
                        filename = toPath;
                        if (sep >= 0) {
                            filename = toPath.substring(sep + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                }
            }
            // The status becomes CANCELLED for any accepted result, but only a counted download
            // lowers the counter.
            if ("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentCache || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheStatus.CANCELLED);
                        if (isFromCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentCache || cache.hasEntry(fromUri)) {
                    cache.setStatus(fromUri, CacheStatus.ERROR);
                    // With a message, ERROR carries it together with the URI under FILE; without
                    // one, sendError sends an ERROR with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.eldatix.sudaisquranoffline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    if (isFromCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            }
        }

    }

    /**
     * Only results for savingFilename are handled; results for any other name are ignored. Every
     * handled outcome clears savingFilename and then starts a deferred load. CANCELLED and ERROR
     * leave lastSaveTime unchanged, so the changes still count and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // hasChanges compares lastChangeTime with this value, the time the save was
                    // started. For example, a save started at 1000 and SAVED at 1200 leaves a
                    // change at 1100 to the next save.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.eldatix.sudaisquranoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.eldatix.sudaisquranoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // savingFilename must be cleared before startLoader runs, because startLoader
                    // would otherwise defer the same file again.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A regular load is for currentFilename. A merge-and-delete load
     * brings another cache file's map into the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                if (filename != null && filename.length () > 0) {
                    // In the merge case the loaded map of the other file becomes current after the
                    // old current entries are merged into it, and it is registered under
                    // currentFilename. The other file is then deleted from the app's private
                    // files, marked not found, and removed from the registry.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean changed = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deletionCallback = deletionCallback;
                                    map.statusCallback = statusCallback;
                                    if (map != cache) {
                                        if (cache != null) {
                                            map.merge(cache);
                                        }
                                    }
                                    cache = map;
                                    registerCache(currentFilename, cache);
                                }
                                // the merged cache file is no longer needed
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {}});
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        // Stamping the change makes the next saveIfChanged write the merged map
                        // under currentFilename.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectCache finds the map registered under this name and, when it
                        // differs from the current one, merges the current entries into it.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Stamped so the loaded and possibly merged map is saved on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else  if ("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // errors while merging are ignored
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives results from the AudioCacheUpdater jobs that FileDownloaderReceiver starts for
     * downloads belonging to another cache file. SAVED sends the autoplay intent and always
     * broadcasts DOWNLOADED, while CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldatix.sudaisquranoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // If the DOWNLOADED handler already counted this key, because its entry was
                    // also in the current map, it is no longer pending and the counter is not
                    // lowered a second time.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        sendDownloaded(key, toPath);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, toPath);
                    }
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.KEY");
                // Only bookkeeping happens here: a pending key is removed and the counter lowered,
                // and no broadcast is sent.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.eldatix.sudaisquranoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.eldatix.sudaisquranoffline.extra.KEY");
                // Handled like CANCELLED: an update error for a pending key releases its count and
                // nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
