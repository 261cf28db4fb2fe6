/*
 * Runs AudioCacheService inside Robolectric against a JDK HttpServer on loopback that serves a
 * fixed 40000-byte body for .mp3 paths, a short HTML page for "/page" and 404 for anything else.
 * Each test binds the service directly and records its local broadcasts. It then runs by hand the
 * downloader, loader, saver and updater services the cache started, because Robolectric only
 * queues their intents. The receiver records each broadcast's event name, or for STATUS_CHANGE its
 * status extra, so tests can check the order of events. The server records every request's Accept
 * header, so tests can count requests. Two latches let one test hold a "/slow" response partway
 * through its body while it cancels.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache as the audio screen drives it: intents and calls on the bound
 * AudioCacheService, the worker services it starts run in turn, files served from loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the cache's broadcast actions; the receiver strips it to get the event
     * name.
     */
    private static final String EVENT = "os.useful.nostalgia.AudioCache.broadcast.";
    /**
     * Every byte is set to 7 in setUp; each .mp3 response sends this whole array, and downloads
     * are compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[40000];

    private final List<String> events = new ArrayList<>();
    /**
     * One entry per request the server handles, for any path, so its size is the number of
     * requests made.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * firstChunkSent opens once a "/slow" response has flushed its first 1000 bytes; release lets
     * that response send the other 39000.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction().substring(EVENT.length());
            // A STATUS_CHANGE is recorded as its status extra, such as QUEUED or READY, so
            // statuses and outcome events share one ordered list.
            events.add(event.equals("STATUS_CHANGE")
                    ? intent.getStringExtra("os.useful.nostalgia.extra.STATUS") : event);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // getPath excludes the query, so "/songs/one.mp3?x=1" counts as an .mp3.
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                int start = 0;
                // A "/slow" path writes and flushes 1000 bytes, signals, then waits up to 5 s on
                // release before writing from offset 1000 to the end.
                if (path.startsWith("/slow")) {
                    out.write(BODY, 0, start = 1000);
                    out.flush();
                    firstChunkSent.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(BODY, start, BODY.length - start);
            } else if (path.equals("/page")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A four-byte HTML body, so one request gets a 200 answer whose content type is
                // not audio.
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("<p/>".getBytes());
            } else {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // The service is only created and its binder is taken straight from onBind, so cache is
        // the instance that controller starts commands on.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) binder.serviceRef.get();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"})
            filter.addAction(EVENT + event);
        // LocalBroadcastManager requires every category of a broadcast to be in the filter, so
        // this lets broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Release is counted down first so a handler still held on it finishes before the server
        // stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    /** Runs every service the cache started, in order, delivering broadcasts after each. */
    private void runStartedServices() {
        ShadowLooper.idleMainLooper();
        Intent next;
        // Each worker is built fresh and its onHandleIntent runs on the test thread, so one job
        // finishes before the next starts. Idling after each job delivers its broadcasts, and any
        // service the cache starts in response (for example the saver after a download) is picked
        // up by the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about 5 s, idling the looper each time so broadcasts
        // arrive; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void startIntent(String action, String uri) {
        Intent intent = new Intent("os.useful.nostalgia.AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra("os.useful.nostalgia.extra.FROM_URI", uri);
        // Sends the action the way a client's startService would, with startId 1 and the URI in
        // the FROM_URI extra.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Downloads uri by a DOWNLOAD intent, with indexFile as the index file the saver writes. */
    private String downloadTrack(String indexFile, String uri) {
        // The index is switched and loaded before the download is queued; the returned path is the
        // one the cache assigned to uri.
        cache.switchFile(indexFile);
        runStartedServices();
        startIntent("DOWNLOAD", uri);
        runStartedServices();
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadLandsInCacheDirAndIndexIsSaved() throws Exception {
        String uri = base + "/songs/one.mp3?x=1";
        String path = downloadTrack("index1.dat", uri);

        assertTrue(path.startsWith(cache.getCacheDirPath() + "/"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(Arrays.asList("audio/*"), accepts);
        // The list starts at the first QUEUED because switching the index may already have
        // broadcast events; SAVED comes last, after the saver writes the index.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"),
                events.subList(events.indexOf("QUEUED"), events.size()));
        // Reloading the index from disk shows that the saver stored the item as saved with the
        // same path.
        CacheItem saved = AudioCacheMap.load(app.getFileStreamPath("index1.dat"), 10).get(uri);
        assertTrue(saved.saved);
        assertEquals(path, saved.filePath);
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndNoConnectionRefuses() throws Exception {
        String uri = base + "/two.mp3";
        downloadTrack("index2.dat", uri);
        events.clear();

        // A URI that is already cached still returns true, but only broadcasts READY then
        // ALREADY_IN_CACHE and starts no worker.
        assertTrue(cache.download(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing was asked for, so no download notification stays, and the next download to
        // finish still saves the index.
        assertTrue(shadowOf(cache).isForegroundStopped());
        downloadTrack("index2.dat", base + "/next.mp3");
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("index2.dat"), 10).containsKey(base + "/next.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils.isConnected is false, so download returns false and
        // queues nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnected());
        assertFalse(cache.download(base + "/three.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownloadAndRefusalsEndInError() throws Exception {
        cache.switchFile("index3.dat");
        runStartedServices();
        String uri = base + "/slow.mp3";
        assertTrue(cache.download(uri));
        Intent request = shadowOf(app).getNextStartedService();
        // One downloader is built and reused, so the CANCEL delivered by onStartCommand reaches
        // the same instance that is handling the request.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Runs on its own thread because onHandleIntent blocks while the slow response is held.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        // Waiting for both the flushed chunk and the DOWNLOADING state makes the cancel hit a
        // transfer in progress.
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("os.useful.nostalgia.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Only after the cancel is delivered is the server released, so the downloader sees the
        // cancel mid-transfer; neither the target file nor its ".part" file may remain.
        release.countDown();
        worker.join(5000);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        String path = cache.getFilePath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());

        // A download still queued when its CANCEL arrives never starts.
        runStartedServices();
        String queued = base + "/queued.mp3";
        assertTrue(cache.download(queued));
        // The request intent is held back and the CANCEL is delivered first with startId 3;
        // handling the request afterwards must leave it CANCELLED and make no HTTP request.
        Intent queuedRequest = shadowOf(app).getNextStartedService();
        cache.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        int requests = accepts.size();
        downloader.onHandleIntent(queuedRequest);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
        assertEquals(requests, accepts.size());

        // "/page" answers with HTML and "/missing.ogg" with 404; download accepts both, but each
        // must end in ERROR with no file written.
        for (String refused : new String[] {base + "/page", base + "/missing.ogg"}) {
            events.clear();
            assertTrue(cache.download(refused));
            runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(refused).state);
            assertTrue(events.contains("ERROR"));
            assertFalse(new File(cache.getFilePath(refused)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndItemTurnsReady() throws Exception {
        String uri = base + "/four.mp3";
        String path = downloadTrack("index4.dat", uri);
        events.clear();

        startIntent("DELETE", uri);
        // Deletion is checked by polling rather than at once.
        await(() -> events.contains("DELETED"));
        assertFalse(new File(path).exists());
        CacheItem item = cache.getItem(uri);
        assertFalse(item.saved);
        assertEquals(CacheItem.CacheState.READY, item.state);
        // Deleting a URI the cache does not know returns false.
        assertFalse(cache.deleteCachedFile(base + "/unknown.mp3"));
    }

    private void writeIndex(String name, String uri, String path) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Writes a one-item index marked saved and DOWNLOADED; the values are pasted in
            // unescaped, so uri and path must not contain quotes.
            out.write(("{\"items\":[{\"uri\":\"" + uri + "\",\"path\":\"" + path
                    + "\",\"saved\":true,\"state\":\"DOWNLOADED\",\"bytes\":5}]}").getBytes());
        }
    }

    @Test
    public void switchFileLoadsAndMergeAndDeleteFoldsOldFileIn() throws Exception {
        writeIndex("index5.dat", "http://a/1.mp3", "/data/a1");
        writeIndex("old5.dat", "http://b/2.mp3", "/data/b2");
        writeIndex("other5.dat", "http://c/3.mp3", "/data/c3");

        cache.switchFile("index5.dat");
        runStartedServices();
        assertEquals("/data/a1", cache.getFilePath("http://a/1.mp3"));
        // getFilePath resolves both the original URI and the stored path to the same path.
        assertEquals("/data/a1", cache.getFilePath("/data/a1"));

        // Merging keeps the current item and adds the old file's item as saved, then removes the
        // old file; a second merge of the missing file starts no service.
        cache.mergeAndDelete("old5.dat");
        runStartedServices();
        assertTrue(cache.isLoaded("http://a/1.mp3"));
        assertTrue(cache.getItem("http://b/2.mp3").saved);
        await(() -> !app.getFileStreamPath("old5.dat").exists());
        cache.mergeAndDelete("old5.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // Switching files saves index5, which now holds the merged item as well, and loads only
        // other5's items.
        cache.switchFile("other5.dat");
        runStartedServices();
        assertTrue(cache.isLoaded("http://c/3.mp3"));
        assertFalse(cache.isLoaded("http://a/1.mp3"));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("index5.dat"), 10);
        assertTrue(saved.containsKey("http://a/1.mp3") && saved.containsKey("http://b/2.mp3"));
    }

    @Test
    public void autoplayIntentIsSentWhenDownloaded() throws Exception {
        cache.switchFile("index6.dat");
        runStartedServices();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The broadcast must not be sent when the download is accepted; it comes only after the
        // workers run.
        assertTrue(cache.downloadWithOptions(base + "/six.mp3", false, true, play));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runStartedServices();
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereByUpdater() throws Exception {
        cache.switchFile("index7.dat");
        runStartedServices();
        String uri = base + "/seven.mp3";
        assertTrue(cache.download(uri));
        String path = cache.getFilePath(uri);
        // The index changes while the download is still queued. The file is still written and
        // DOWNLOADED still broadcast, but the item is missing from the loaded map and is recorded
        // as saved in index7 on disk.
        cache.switchFile("other7.dat");
        events.clear();
        runStartedServices();

        assertTrue(new File(path).exists());
        assertFalse(cache.isLoaded(uri));
        assertTrue(events.contains("DOWNLOADED"));
        CacheItem item = AudioCacheMap.load(app.getFileStreamPath("index7.dat"), 10).get(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.filePath);
    }

    @Test
    public void fullMapDropsOldestWithItsFileAndMergeKeepsKnownFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map limited to two entries, with a callback that records each dropped original URI and
        // whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (original, path, success) -> deleted.add(original + " " + success));
        File oldest = new File(app.getFilesDir(), "oldest.mp3");
        assertTrue(oldest.createNewFile());
        map.put("a", oldest.getPath());
        map.setStatus("b", CacheItem.CacheState.PLAYING);
        // A third entry overflows the limit, so the oldest, "a", is dropped and its real file
        // deleted, giving "a true". "b", which only has a status, stays known by its original but
        // is not a key.
        map.put("c", "/x/c");
        map.setSaved("c", true);
        // The callback can arrive later, so it is polled for.
        await(() -> deleted.size() == 1);
        assertEquals("a true", deleted.get(0));
        assertFalse(oldest.exists());
        assertFalse(map.containsOriginal("a"));
        assertTrue(map.containsOriginal("b") && !map.containsKey("b"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("c", CacheItem.CacheState.STOPPED);
        // "c" has only a STOPPED status in the other map, so merging keeps this map's path and
        // saved flag and takes the status from the other map.
        map.mergeFrom(other);
        assertEquals("/x/c", map.getPath("c"));
        assertTrue(map.get("c").saved);
        assertEquals(CacheItem.CacheState.STOPPED, map.getStatus("c"));
    }
}
