/*
 * Robolectric tests that drive AudioCacheService through ServiceHost, writing cache maps into the
 * service's file area and checking what it broadcasts and holds after selecting, saving, loading
 * and merging them. Each test gets a fresh host and a started service in setUp, and tearDown
 * destroys the services and stops the recording. Several tests first select a file that was never
 * written and wait for its ERROR, so that the current cache is empty but carries a name before
 * items are set on it.
 */
package com.eldatix.sudaisquranoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;

/**
 * Selecting, loading, saving and merging cache files through AudioCacheLoader and AudioCacheSaver.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
    /**
     * Used only as cache keys in this class: no test here requests them.
     */
    private static final String A = "http://127.0.0.1/audio/001.mp3";
    private static final String B = "http://127.0.0.1/audio/002.mp3";
    private ServiceHost host;
    private AudioCacheService service;
    private ShadowApplication application;

    @Before
    public void setUp()
    {
        host = new ServiceHost();
        service = host.startCacheService();
        // The shadow exposes the intents given to startService that ServiceHost has not yet handed
        // on, so a test can see whether a helper service was asked for at all.
        application = shadowOf(service.getApplication());
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Builds a map with A flagged as downloaded and given a path, and B in ERROR. It writes the
     * map into the service's file stream directory, so the service can later find it by bare name.
     */
    private File writeCacheFile(String name) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag(A, true);
        map.setFilePath(A, "/audio/001.mp3");
        map.setStatus(B, CacheStatus.ERROR);
        File file = service.getFileStreamPath(name);
        map.write(file);
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void selectedCacheFileBecomesTheCurrentCache() throws IOException
    {
        writeCacheFile("select.json");
        // Selects through the service the binder hands out, as a bound client would, while the
        // assertions below read the started instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.selectCache("select.json", false);

        assertEquals("select.json", host.await("LOADED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(A));
        assertEquals("/audio/001.mp3", service.getFilePath(A));
        assertEquals(CacheStatus.ERROR, service.getItem(B).status);
    }

    @Test
    public void saveWritesTheCacheAndOnlyIfChangedWaitsForAChange() throws IOException
    {
        // The file does not exist yet, so selection ends in ERROR, and setting A's status is the
        // change the first save must write.
        service.selectCache("save.json", false);
        host.await("ERROR");
        service.setStatus(A, CacheStatus.QUEUED);

        host.send("SAVE_CACHE");
        assertEquals("save.json", host.await("SAVED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertEquals(CacheStatus.QUEUED, AudioCacheMap.read(service.getFileStreamPath("save.json")).getItem(A).status);

        // Nothing changed since the last save, and send does not run the host, so any saver intent
        // would still be queued; none is.
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(application.peekNextStartedService());
        // After B changes, the same conditional request goes through, and runUntil hands the saver
        // its intent until a second SAVED arrives.
        service.setStatus(B, CacheStatus.QUEUED);
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        host.runUntil(() -> host.received("SAVED").size() == 2);
    }

    @Test
    public void loadOfAMissingFileIsAnError()
    {
        // The file was never written, so the loader reports an error.
        host.send("LOAD_CACHE", "FILENAME", "missing.json");
        assertEquals("", host.await("ERROR").getStringExtra(ServiceHost.EXTRA + "FILE"));
    }

    @Test
    public void loadOfTheFileBeingSavedStartsAfterTheSave()
    {
        service.selectCache("wait.json", false);
        host.await("ERROR");
        service.setStatus(A, CacheStatus.QUEUED);

        // Both actions are sent without running the looper. Only the saver's intent is queued, so
        // the load of the file being saved is held back until the saver is handed its intent by
        // hand.
        host.send("SAVE_CACHE");
        host.send("LOAD_CACHE");
        Intent save = application.getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(application.peekNextStartedService());
        host.start(AudioCacheSaver.class, save);

        host.await("LOADED");
        // The load reads what the save wrote, so A's QUEUED status from before the save survives.
        assertTrue(host.words().indexOf("SAVED") < host.words().indexOf("LOADED"));
        assertEquals(CacheStatus.QUEUED, service.getItem(A).status);
    }

    @Test
    public void mergedOldFileJoinsTheCurrentCacheAndIsDeleted() throws IOException
    {
        // old.json has A downloaded and B in ERROR, while the current cache has B QUEUED. After
        // the merge, A comes from the old file and B keeps the current status.
        File old = writeCacheFile("old.json");
        service.selectCache("current.json", false);
        host.await("ERROR");
        service.setStatus(B, CacheStatus.QUEUED);

        host.start(AudioCacheLoader.class, new Intent(service, AudioCacheLoader.class)
                .putExtra(ServiceHost.EXTRA + "FILENAME", "old.json")
                .putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old.json", host.await("LOADED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(A));
        assertEquals(CacheStatus.QUEUED, service.getItem(B).status);
        assertTrue(AudioCacheService.isNotFound(service, "old.json"));
        // The old file may go only after LOADED, so the test polls for its removal.
        host.runUntil(() -> !old.exists());
        assertFalse(AudioCacheService.isNotFound(service, "current.json"));
    }
}
