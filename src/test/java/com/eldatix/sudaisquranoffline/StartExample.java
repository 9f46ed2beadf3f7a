/*
 * Drives the same ServiceHost flow as the tests, but takes its inputs from system properties and
 * prints instead of asserting. It waits for whatever broadcast first follows selection, then for
 * every sent URI to stop being pending, then for as many SAVED broadcasts as saver intents were
 * handed.
 */
package com.eldatix.sudaisquranoffline;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService under Robolectric as README.md shows: selects the cache file given with
 * -Dcache through the binder, downloads each URI of -Duris (comma separated), saves the cache and
 * prints each AudioCache broadcast and the saved cache file. Its name keeps it out of the plain
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception
    {
        String cache = System.getProperty("cache", "example.json");
        String uris = System.getProperty("uris", "");
        ServiceHost host = new ServiceHost();
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.startCacheService().onBind(new Intent())).getService();
        service.selectCache(cache, false);
        // Any broadcast counts, so a missing cache file (ERROR) lets the run go on just as a
        // loaded one does.
        host.runUntil(() -> !host.broadcasts.isEmpty());

        List<String> downloads = new ArrayList<>();
        // Splitting an empty property gives one empty element, which is skipped, so no downloads
        // are sent.
        for (String uri : uris.split(",")) {
            if (!uri.isEmpty()) {
                host.send("DOWNLOAD", "FROM_URI", uri);
                downloads.add(uri);
            }
        }
        host.runUntil(() -> downloads.stream().noneMatch(service::isPending));
        host.send("SAVE_CACHE");
        // handed also counts saves the service started itself after downloads, so the wait lasts
        // until every saver that was handed an intent has reported.
        host.runUntil(() -> host.received("SAVED").size() == host.handed(AudioCacheSaver.class));

        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction().substring(ServiceHost.BROADCAST.length()) + " " + intent.getExtras());
        }
        System.out.println(service.getFileStreamPath(cache) + ":");
        System.out.println(new String(Files.readAllBytes(service.getFileStreamPath(cache).toPath()), StandardCharsets.UTF_8));
        // Reached only when nothing above threw.
        host.close();
    }
}
