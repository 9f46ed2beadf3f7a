/*
 * Drives AudioCacheService through a ServiceHost and local broadcasts to check its wiring: which
 * cache it saves when closed, how a bound client sees status changes, and what a delete request
 * does to the file and to the entry.
 */
package com.eldatix.sudaisquranoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * A loopback URI; the tests only use it as a key and never fetch it.
     */
    private static final String URI = "http://127.0.0.1/audio/001.mp3";
    private ServiceHost host;

    @Before
    public void setUp()
    {
        host = new ServiceHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void startRegistersReceiversAndDestroySavesChanges()
    {
        AudioCacheService service = host.startCacheService();
        // The service is expected to have created the audio_cache channel that the saver's and
        // updater's notifications post on.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        service.selectCache("start.json", false);
        // Uses FileDownloader's DOWNLOADING action with FROM_URI and AUDIO_CACHE_FILENAME, the
        // extras that the assertions below rely on.
        Intent downloading = new Intent("com.eldatix.sudaisquranoffline.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(ServiceHost.EXTRA + "FROM_URI", URI)
                .putExtra(ServiceHost.EXTRA + "AUDIO_CACHE_FILENAME", "start.json");
        LocalBroadcastManager.getInstance(service).sendBroadcast(downloading);
        // Local broadcasts are delivered later on the main looper, so the test runs the host until
        // the entry shows DOWNLOADING.
        host.runUntil(() -> service.getItem(URI).status == CacheStatus.DOWNLOADING);

        host.close();
        // After the host is closed, the next started service must be AudioCacheSaver, carrying
        // start.json as FILENAME.
        Intent save = shadowOf(service.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("start.json", save.getStringExtra(ServiceHost.EXTRA + "FILENAME"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsStatusAndHearsIt()
    {
        // onBind returns a ServiceBinder, and the service it holds is cast to AudioCacheApi, so
        // calls go straight to the service object.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) host.startCacheService().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        api.setStatus(URI, CacheStatus.QUEUED);

        // The change is both broadcast as STATUS_CHANGE, carrying STATUS and FILE, and passed to
        // the listener exactly once.
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(ServiceHost.EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(ServiceHost.EXTRA + "FILE"));
        assertEquals(Arrays.asList(URI + " QUEUED"), heard);
        assertTrue(api.hasEntry(URI));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        AudioCacheService service = host.startCacheService();
        // Created under getFilesDir so that the files exist and can be deleted under Robolectric.
        File file = new File(service.getFilesDir(), "001.mp3");
        assertTrue(file.createNewFile());
        // A folder with a file inside makes File.delete fail, which reaches the error path without
        // changing any permissions.
        File undeletable = new File(service.getFilesDir(), "002");
        assertTrue(new File(undeletable, "inside").mkdirs());
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(URI, file.getPath());
        map.setFlag(URI, true);
        map.setFilePath("http://127.0.0.1/audio/002.mp3", undeletable.getPath());
        map.setFlag("http://127.0.0.1/audio/002.mp3", true);
        // Registered under delete.json before that name is selected, and the assertions expect the
        // service to use this very map.
        AudioCacheService.registerCache("delete.json", map);
        service.selectCache("delete.json", false);

        // Sent with FROM_URI only; the DELETED reply must also carry the file's path as TO_PATH.
        host.send("DELETE", "FROM_URI", URI);
        Intent deleted = host.await("DELETED");
        assertEquals(URI, deleted.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // After the delete, the entry is back at READY with the downloaded flag cleared.
        assertEquals(CacheStatus.READY, service.getItem(URI).status);
        assertFalse(service.isDownloaded(URI));

        host.send("DELETE", "FROM_URI", "http://127.0.0.1/audio/002.mp3");
        Intent error = host.await("ERROR");
        // The message is the unable_to_delete_file string formatted with the folder's path, and
        // the entry stays downloaded.
        assertEquals(service.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("http://127.0.0.1/audio/002.mp3"));
    }
}
