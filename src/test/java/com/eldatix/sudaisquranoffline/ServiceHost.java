/*
 * Intents reach services only through start, which keeps one ServiceController per class, gives
 * every command a new start id and counts intents per class. runUntil drains the shadow's queue of
 * started intents into start, idles the main looper, and polls a condition every 10 ms for up to
 * 20 seconds. A receiver registered with LocalBroadcastManager for each word appends to
 * broadcasts, which received filters by word and words strips of the prefix. Each host must be
 * closed, or its services stay alive and its receiver stays registered.
 */
package com.eldatix.sudaisquranoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services under Robolectric, which only records the intents that
 * startService and startForegroundService are given: each recorded intent is handed to the one
 * instance of its service class, the main looper is run, and the helper services' workers are
 * waited for. It records the AudioCache broadcasts in the order they are sent.
 */
final class ServiceHost
{
    static final String BROADCAST = "com.eldatix.sudaisquranoffline.AudioCache.broadcast.";
    static final String ACTION = "com.eldatix.sudaisquranoffline.AudioCache.action.";
    static final String EXTRA = "com.eldatix.sudaisquranoffline.extra.";
    /**
     * Only broadcasts with one of these suffixes are recorded. Any other action passes unseen.
     */
    private static final String[] WORDS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
            "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};

    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Insertion order is creation order, which is the order close destroys services in.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new LinkedHashMap<>();
    private final LocalBroadcastManager localBroadcastManager;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    /**
     * Counts intents handed per class. StartExample uses it to know how many SAVED broadcasts to
     * wait for.
     */
    private final Map<Class<?>, Integer> handed = new LinkedHashMap<>();
    /**
     * Shared by all classes, so every startCommand gets a distinct, rising id.
     */
    private int startId;

    ServiceHost()
    {
        IntentFilter filter = new IntentFilter();
        for (String word : WORDS) {
            filter.addAction(BROADCAST + word);
        }
        // A filter with categories still matches intents that carry none, and it also matches
        // intents sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        localBroadcastManager.registerReceiver(recorder, filter);
    }

    /**
     * Creates AudioCacheService and sends it START.
     */
    AudioCacheService startCacheService()
    {
        return start(AudioCacheService.class, new Intent(ACTION + "START"));
    }

    /**
     * Sends an AudioCache action with extras given as name, value pairs (names without the extra
     * prefix), as a client's startService would.
     */
    void send(String action, Object... extras)
    {
        Intent intent = new Intent(ACTION + action);
        // Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is neither Boolean nor String throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        // Handed straight to the service without running the looper, so whatever it starts stays
        // queued until runUntil.
        start(AudioCacheService.class, intent);
    }

    /**
     * Creates the service of the class when it has none yet, then hands it the intent.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent)
    {
        ServiceController<T> controller = (ServiceController<T>) controllers.get(type);
        if (controller == null) {
            // The service is created once, with the first intent. Later intents reuse the
            // controller, so its state persists across sends within one host.
            controller = Robolectric.buildService(type, intent).create();
            controllers.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        handed.merge(type, 1, Integer::sum);
        return controller.get();
    }

    /**
     * How many intents the service of the class was handed.
     */
    int handed(Class<?> type)
    {
        return handed.getOrDefault(type, 0);
    }

    /**
     * Hands on the started intents and runs the main looper until the condition holds, while the
     * workers go on in their own threads.
     */
    void runUntil(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Intent intent;
            // Draining repeats until the queue is empty, so intents started by a service that was
            // just handed one are handed on in the same pass.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    // The class comes from the intent's explicit component, which every started
                    // intent here must have.
                    start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling runs work posted to the main thread, including LocalBroadcastManager
            // deliveries, so the condition sees broadcasts sent from worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; broadcasts: " + words());
            }
            try {
                // Sleeping gives the worker threads time before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs until an AudioCache broadcast of that word arrives, and returns the first one.
     */
    Intent await(String word)
    {
        // Returns the earliest broadcast of the word. A second await for the same word returns
        // that same intent at once.
        runUntil(() -> !received(word).isEmpty());
        return received(word).get(0);
    }

    List<Intent> received(String word)
    {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + word)) {
                found.add(intent);
            }
        }
        return found;
    }

    List<String> words()
    {
        List<String> words = new ArrayList<>();
        for (Intent intent : broadcasts) {
            words.add(intent.getAction().substring(BROADCAST.length()));
        }
        return words;
    }

    /**
     * Destroys every service, as Android does when the process ends, and stops recording.
     */
    void close()
    {
        // Destroys in creation order. Clearing the map makes a second close destroy nothing more.
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        controllers.clear();
        localBroadcastManager.unregisterReceiver(recorder);
    }
}
