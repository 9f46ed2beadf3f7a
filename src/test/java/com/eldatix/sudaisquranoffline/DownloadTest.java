/*
 * Tests the download path against an in-process HttpServer on a loopback port. Its one handler
 * records each request's path and Accept header, and answers every path with the same bytes, typed
 * text/html for .html paths and audio/mpeg otherwise. Each test registers an empty map under a
 * file name and selects it, starts downloads, then polls the host's broadcasts, matched by their
 * FROM_URI extra. Checks cover broadcast order, the bytes on disk, item status, the saved cache
 * file and the foreground state ending.
 */
package com.eldatix.sudaisquranoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through FileDownloader, and through AudioCacheUpdater for another cache file, from a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    /**
     * Each entry is "path Accept", so a test can check both which URIs were fetched and what types
     * were asked for.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // e.g. a bound port of 54321 gives a base ending in ":54321/".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length equals the body, so the client reads exactly these bytes and the
            // response ends cleanly.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new ServiceHost();
        service = host.startCacheService();
    }

    @After
    public void tearDown()
    {
        host.close();
        server.stop(0);
    }

    /**
     * Tests here never wait for LOADED or ERROR after selecting, unlike CacheFileTest.
     */
    private void select(String filename)
    {
        AudioCacheService.registerCache(filename, new AudioCacheMap(null));
        service.selectCache(filename, false);
    }

    /**
     * Polling stops as soon as any broadcast of the word exists. A match for another URI must
     * therefore already have arrived; otherwise this throws with the words seen so far.
     */
    private Intent broadcastFor(String word, String uri)
    {
        host.runUntil(() -> !host.received(word).isEmpty());
        for (Intent intent : host.received(word)) {
            if (uri.equals(intent.getStringExtra(ServiceHost.EXTRA + "FROM_URI"))) {
                return intent;
            }
        }
        throw new AssertionError(word + " for " + uri + " in " + host.words());
    }

    @Test
    public void downloadsLandInTheCacheWhichIsThenSaved() throws IOException
    {
        select("download.json");
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The FileDownloader intents are only recorded until runUntil hands them on, so both
        // downloads are queued before either starts.
        assertTrue(service.queueDownload(base + "1.mp3", false, true, autoplay));
        assertTrue(service.download(base + "2.mp3"));
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // Both downloads have finished, and exactly one save has happened by then.
        host.runUntil(() -> host.received("DOWNLOADED").size() == 2 && host.received("SAVED").size() == 1);
        for (String uri : new String[] {base + "1.mp3", base + "2.mp3"}) {
            Intent downloaded = broadcastFor("DOWNLOADED", uri);
            // DOWNLOADING for a URI is sent before its DOWNLOADED.
            assertTrue(host.broadcasts.indexOf(broadcastFor("DOWNLOADING", uri)) < host.broadcasts.indexOf(downloaded));
            String path = downloaded.getStringExtra(ServiceHost.EXTRA + "TO_PATH");
            assertEquals(service.getFilePath(uri), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.isDownloaded(uri));
        }
        assertTrue(requests.contains("/1.mp3 audio/*"));
        // The autoplay PendingIntent was fired, and it was the first broadcast the application
        // saw.
        assertEquals("test.AUTOPLAY", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.read(service.getFileStreamPath("download.json")).isDownloaded(base + "2.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeIsAnErrorWithItsMessage()
    {
        // The server answers .html paths as text/html, which the download rejects: ERROR names the
        // URI and its message contains the type, the item is left in ERROR, and no file exists at
        // its recorded path.
        select("html.json");
        service.download(base + "page.html");

        Intent error = host.await("ERROR");
        assertEquals(base + "page.html", error.getStringExtra(ServiceHost.EXTRA + "FILE"));
        assertTrue(error.getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(base + "page.html").status);
        assertFalse(new File(service.getFilePath(base + "page.html")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsReusedUnlessOverwritten() throws IOException
    {
        select("cached.json");
        String uri = base + "1.mp3";
        service.download(uri);
        String oldPath = broadcastFor("DOWNLOADED", uri).getStringExtra(ServiceHost.EXTRA + "TO_PATH");
        // Clearing the log lets the next step prove that a cached URI causes no request.
        requests.clear();

        host.send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(oldPath, broadcastFor("ALREADY_IN_CACHE", uri).getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertTrue(requests.isEmpty());

        // OVERWRITE first deletes the old file, which DELETED reports with the old path, then
        // downloads again to a new path that the cache then records.
        host.send("DOWNLOAD", "FROM_URI", uri, "OVERWRITE", true);
        assertEquals(oldPath, broadcastFor("DELETED", uri).getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        host.runUntil(() -> host.received("DOWNLOADED").size() == 2);
        // get(1) is the second DOWNLOADED, the one caused by OVERWRITE.
        String newPath = host.received("DOWNLOADED").get(1).getStringExtra(ServiceHost.EXTRA + "TO_PATH");
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(newPath).toPath()));
        assertEquals(newPath, service.getFilePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException
    {
        select("a.json");
        String uri = base + "1.mp3";
        // The downloader has not been handed its intent yet, so b.json is already current before
        // the download begins. The result is written into a.json on disk and leaves the current
        // cache without the URI.
        service.download(uri);
        select("b.json");

        String path = broadcastFor("DOWNLOADED", uri).getStringExtra(ServiceHost.EXTRA + "TO_PATH");
        AudioCacheMap saved = AudioCacheMap.read(service.getFileStreamPath("a.json"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertFalse(service.hasEntry(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
