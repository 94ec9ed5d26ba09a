/*
 * Tests the download cache without relying on Android to run services. setUp starts an HTTP server
 * on a free port with four routes: a 40000-byte audio body, an HTML page, a 404, and a slow body
 * sent in two halves held apart by latches. It also clears the cache registered under
 * audio_cache.dat and logs every AudioCache broadcast. Tests bind AudioCacheService through its
 * LocalBinder and hand it action intents. runStarted then takes each service that was started from
 * Robolectric's queue and runs its onHandleIntent on the test thread. statuses, count and last
 * read the broadcast log, and waitFor polls for results produced on other threads.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the real AudioCacheService and the services it starts (downloader, loader, saver)
 * against an HTTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.pelvolio.AngeleBalanceTonQuoi.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * The array is static and shared by every route. setUp fills it before the server starts, so
     * downloaded files can be compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * slowStarted opens once the first half of /slow.mp3 has been flushed. slowRelease holds back
     * the second half until the test or tearDown counts it down, or five seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> answer(ex, 200, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice the array, so the client keeps waiting for more after
            // the first half. If the second write fails because the client has gone, the exchange
            // is simply closed.
            ex.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO);
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(5, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception e) {
                // The client went away.
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The registry is reached statically, so putting null under the file name keeps a map left
        // by an earlier test from carrying over.
        AudioCacheService.putCache(CACHE, null);
        IntentFilter filter = new IntentFilter();
        // The filter also lists CATEGORY_DEFAULT, because an intent only matches a filter that
        // lists all of its categories.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases the slow route first, so its handler is not left waiting on the latch while
        // services are destroyed and the server stops.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        // LocalBroadcastManager is process-wide: deliver what is pending before the looper resets.
        idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void remoteTrackDownloadsOnceThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = bindService();
        String uri = base + "/track.mp3";

        // A new uri starts the downloader and then the saver, in that order. The downloader's
        // broadcasts move the item from QUEUED through DOWNLOADING to DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), send(cache, "DOWNLOAD", uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        assertTrue(cache.isInCache(uri));
        assertEquals(1, count("DOWNLOADED"));

        // A second request for a cached uri starts no downloader and instead broadcasts
        // ALREADY_IN_CACHE exactly once.
        assertFalse(send(cache, "DOWNLOAD", uri).contains("FileDownloader"));
        assertEquals(1, count("ALREADY_IN_CACHE"));
    }

    @Test
    public void savedCacheIsLoadedByNewServiceInstance() throws Exception {
        AudioCacheService first = bindService();
        String uri = base + "/track.mp3";
        send(first, "DOWNLOAD", uri);
        String path = first.getCachePath(uri);

        // The log is cleared so the SAVED count reflects only this save.
        events.clear();
        assertEquals(Arrays.asList("AudioCacheSaver"), send(first, "SAVE_CACHE", null));
        assertEquals(1, count("SAVED"));
        // remove(0) takes the controller out of the list so tearDown does not destroy it a second
        // time. runStarted then empties the start queue before the second instance is bound.
        services.remove(0).destroy();
        runStarted();
        // A new process: nothing is registered, the map comes from the file.
        AudioCacheService.putCache(CACHE, null);

        // bindService(false) skips selectCache, so LOAD_CACHE is the first request and starts only
        // the loader. The later selectCache starts nothing, because the map is already loaded.
        AudioCacheService second = bindService(false);
        assertEquals(Arrays.asList("AudioCacheLoader"), send(second, "LOAD_CACHE", null));
        second.selectCache(CACHE, false);
        assertTrue(runStarted().isEmpty());
        assertTrue(second.isInCache(uri));
        assertEquals(path, second.getCachePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = bindService();
        String uri = base + "/track.mp3";
        send(cache, "DOWNLOAD", uri);
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());

        // Deletion finishes on another thread, so the test waits for the DELETED broadcast. The
        // item stays in the map with status READY.
        send(cache, "DELETE", uri);
        waitFor(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void deleteEndingAfterDestroyStillUpdatesTheMap() throws Exception {
        AudioCacheService cache = bindService();
        String uri = base + "/track.mp3";
        send(cache, "DOWNLOAD", uri);

        // delete returns true once the deletion is under way, and the service is destroyed before
        // it ends. The map registered under CACHE must still lose the uri.
        assertTrue(cache.delete(uri));
        services.remove(0).destroy();
        waitFor(() -> count("DELETED") == 1);
        assertFalse(AudioCacheService.getCache(CACHE).isInCache(uri));
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService cache = bindService();
        String uri = base + "/track.mp3";
        send(cache, "DOWNLOAD", uri);

        // The status change comes after saveCache was called. runStarted runs the first saver, and
        // the ONLY_IF_CHANGED request below must still find the change unsaved and start the saver
        // again.
        cache.saveCache(CACHE);
        Thread.sleep(5);
        cache.setStatus(uri, CacheItem.Status.PLAYING);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
        Intent intent = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(intent, 0, 2);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
    }

    @Test
    public void refusedAnswersEndInError() throws Exception {
        AudioCacheService cache = bindService();
        // Two refusals: a text/html content type and a 404. Each leaves status ERROR, an ERROR
        // broadcast whose FILE extra carries the message naming the type or the code, and neither
        // the file nor its .part file on disk.
        for (String name : new String[]{"/page.mp3", "/missing.mp3"}) {
            String uri = base + name;
            events.clear();
            send(cache, "DOWNLOAD", uri);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            String message = last("ERROR").getStringExtra(P + "extra.FILE");
            assertTrue(message, message.contains(name.equals("/page.mp3") ? "text/html" : "404"));
            assertFalse(new File(cache.getCachePath(uri)).exists());
            assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = bindService();
        String uri = base + "/slow.mp3";
        // The downloader is built here and driven through onStartCommand, not runStarted. The
        // download then runs apart from the test thread, which waits on slowStarted and sends the
        // cancel while the body is half sent.
        cache.downloadSimple(uri);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download).create();
        FileDownloader downloader = controller.get();
        downloader.onStartCommand(download, 0, 1);
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        // As the activity sends it.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", uri);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", CACHE);
        downloader.onStartCommand(cancel, 0, 2);
        // The second half is released only after the cancel has been handed over, so the download
        // cannot finish before it.
        slowRelease.countDown();

        // A cancelled download ends as CANCELLED, out of the cache, with neither the file nor the
        // .part file left.
        waitFor(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isInCache(uri));
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
        controller.destroy();
    }

    private AudioCacheService bindService() throws Exception {
        return bindService(true);
    }

    /** Creates and binds the service and, as the activity does, selects the cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindService(boolean select) throws Exception {
        // Each controller is recorded so tearDown can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        LocalBinder<AudioCacheService> binder =
                (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService cache = binder.service.get();
        if (select) {
            cache.selectCache(CACHE, false);
            // Runs whatever selecting the cache started, so the test's first send begins with an
            // empty start queue.
            runStarted();
        }
        return cache;
    }

    /** Sends an AudioCache action to the service and runs the services it starts. */
    private List<String> send(AudioCacheService cache, String action, String uri) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.FILENAME", CACHE);
        cache.onStartCommand(intent, 0, 1);
        return runStarted();
    }

    /** Runs every started service's intent on this thread; returns their class names. */
    @SuppressWarnings("unchecked")
    private List<String> runStarted() throws Exception {
        List<String> started = new ArrayList<>();
        // Idling first delivers posted work and broadcasts before the queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The loop runs until the queue is empty, so services started by the services it runs
            // are run too, in start order. onHandleIntent is looked up on the concrete class and
            // made accessible, so a non-public override can be called.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            started.add(type.getSimpleName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
            idle();
        }
        return started;
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent event : events) {
            // Only STATUS_CHANGE events for this uri count. Their FILE extra holds the uri, while
            // in ERROR events the same extra holds the message.
            if (event.getAction().endsWith(".STATUS_CHANGE") && uri.equals(event.getStringExtra(P + "extra.FILE"))) {
                result.add(event.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    private int count(String action) {
        int count = 0;
        for (Intent event : events) {
            if (event.getAction().equals(P + "AudioCache.broadcast." + action)) count++;
        }
        return count;
    }

    private Intent last(String action) {
        Intent result = null;
        for (Intent event : events) {
            if (event.getAction().equals(P + "AudioCache.broadcast." + action)) result = event;
        }
        return result;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, roughly five seconds, idling the main looper each time
        // so broadcasts from worker threads arrive. If the condition is still false, the final
        // assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The Content-Length is the exact body size, and closing the exchange ends the response.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
