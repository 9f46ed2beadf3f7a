/*
 * Checks AudioCacheMap's rules on their own under Robolectric: entries appear only when something
 * is set on them, newFilePath avoids taken names, a replaced path's file is deleted, merge keeps
 * only this map's downloads, and write and read round-trip while other content is refused. The
 * deletion test drives a ServiceHost until its callback has fired.
 */
package com.eldatix.sudaisquranoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies Uri, Environment and AsyncTask, all of which the map uses, so the test runs
 * off a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unknownKeyIsEmptyUntilSetStatusMakesItAndTellsTheCallback()
    {
        AudioCacheMap map = new AudioCacheMap(null);
        assertFalse(map.hasEntry("a"));
        // An unknown key reads as CacheItem.empty(), and none of these reads adds the key.
        assertEquals(CacheStatus.READY, map.getItem("a").status);
        assertFalse(map.isDownloaded("a"));
        assertEquals("", map.getFilePath("a"));

        List<String> heard = new ArrayList<>();
        // statusCallback is package-private, so the test assigns it directly.
        map.statusCallback = (key, status) -> heard.add(key + " " + status);
        map.setStatus("a", CacheStatus.QUEUED);
        assertTrue(map.hasEntry("a"));
        assertEquals(CacheStatus.QUEUED, map.getItem("a").status);
        // A single recorded call shows that setStatus notifies once per set, with the key and the
        // new status.
        assertEquals(Arrays.asList("a QUEUED"), heard);
    }

    @Test
    public void newPathIsUnusedAndReplacingAPathDeletesItsFile() throws IOException
    {
        List<String> deleted = new ArrayList<>();
        // The callback joins key, path and result so that the one expected deletion can be
        // compared as a single string.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        File old = folder.newFile("old.mp3");
        // This first setFilePath replaces an empty path, so nothing is deleted yet.
        map.setFilePath("a", old.getPath());
        String path = map.newFilePath("http://127.0.0.1/a.mp3?x=1");
        // getLastPathSegment drops the query, so the extension comes from a.mp3 and is .mp3.
        assertTrue(path.startsWith(map.getDirectory() + "/") && path.endsWith(".mp3"));
        map.setFilePath("a", path);
        // With the first name now stored in an entry, the same URI gets a different name, the _1
        // variant unless that file exists.
        assertFalse(path.equals(map.newFilePath("http://127.0.0.1/a.mp3?x=1")));

        ServiceHost host = new ServiceHost();
        // The result reaches the callback through FileDeleteTask's onPostExecute, so the test must
        // let posted work run before it checks.
        host.runUntil(() -> !deleted.isEmpty());
        host.close();
        // Only the old file is reported, because the new path had no file for setFilePath to act
        // on.
        assertEquals(Arrays.asList("a " + old.getPath() + " true"), deleted);
        assertFalse(old.exists());
    }

    @Test
    public void mergeKeepsOnlyThisMapsDownloadsElseTakesTheOther()
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // The flag is set without a status, so mine stays READY but downloaded; the rule in merge
        // looks only at the flag.
        map.setFlag("mine", true);
        map.setFilePath("mine", "/mine.mp3");
        map.setStatus("theirs", CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("mine", CacheStatus.QUEUED);
        other.setStatus("theirs", CacheStatus.DOWNLOADED);
        other.setFlag("theirs", true);
        other.setStatus("new", CacheStatus.QUEUED);

        // Example: mine is downloaded and theirs is only QUEUED, so mine stays; for theirs, the
        // other map's downloaded entry replaces this map's ERROR entry; new is only in the other
        // map and is added.
        map.merge(other);

        assertTrue(map.isDownloaded("mine"));
        assertEquals("/mine.mp3", map.getFilePath("mine"));
        assertEquals(CacheStatus.DOWNLOADED, map.getItem("theirs").status);
        assertTrue(map.isDownloaded("theirs"));
        assertEquals(CacheStatus.QUEUED, map.getItem("new").status);
    }

    @Test
    public void writtenMapReadsBackAndOtherFilesDoNot() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheStatus.DOWNLOADED);
        map.setFlag("a", true);
        map.setFilePath("a", "/a.mp3");
        // setProgress alone creates entry b, so it is written with status READY, no flag and an
        // empty path.
        map.setProgress("b", 40);
        File file = folder.newFile("cache.json");
        map.write(file);

        AudioCacheMap read = AudioCacheMap.read(file);
        assertEquals(CacheStatus.DOWNLOADED, read.getItem("a").status);
        assertTrue(read.isDownloaded("a"));
        assertEquals("/a.mp3", read.getFilePath("a"));
        assertEquals(40, read.getItem("b").progress);

        // Plain text fails JSON parsing, which read reports as an IOException.
        Files.write(file.toPath(), "not json".getBytes());
        try {
            AudioCacheMap.read(file);
            fail();
        } catch (IOException expected) {
            // an unreadable file is reported, not read as empty
        }
    }
}
