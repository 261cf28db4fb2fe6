/*
 * Runs the two playlist manager services' onHandleIntent directly and checks which local
 * broadcasts each action produces. Actions covered: SAVE, LOAD (fresh, stale, missing or corrupt),
 * EXPAND from resource arrays or from a podcast feed on a local HttpServer, CANCEL mid-work, and
 * the second manager's own prefix and status file. listen records broadcasts under both prefixes.
 * run clears them, feeds one intent, idles the main looper, and reduces each broadcast to its last
 * action segment plus any STATUS extra. FeedManager swaps the track arrays for a single podcast
 * entry.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The playlist managers' actions, run as their worker thread runs the intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P1 = "os.useful.nostalgia.Audio580109.PlaylistManager.";
    static final String P2 = "os.useful.nostalgia.Audio580114.PlaylistManager.";
    /**
     * Extra-name prefix shared by both managers, unlike the per-manager action prefixes above.
     */
    static final String X = "os.useful.nostalgia.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    /**
     * Stays null unless a test calls serve; stop shuts it down with no delay.
     */
    HttpServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P1 + "broadcast." + b);
            filter.addAction(P2 + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
    }

    /**
     * Created but not started, because the tests call onHandleIntent themselves.
     */
    static <T extends android.app.Service> T manager(Class<T> cls) {
        return Robolectric.buildService(cls).create().get();
    }

    /**
     * Whatever the prefix, the arrays are always the first screen's, and SAVE_AFTER_EXPANDING is
     * always true, so both managers expand to the same three tracks.
     */
    static Intent intent(String prefix, String action, String file) {
        Intent i = new Intent(prefix + "action." + action);
        i.putExtra(X + "FILENAME", file);
        i.putExtra(X + "FILES_RES_ID", R.array.Audio580109_track_files);
        i.putExtra(X + "TITLES_RES_ID", R.array.Audio580109_track_titles);
        i.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio580109_track_descriptions);
        i.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio580109_track_types);
        return i.putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The broadcasts the intent gave, as "NAME" or "NAME STATUS". */
    List<String> run(Consumer<Intent> worker, Intent intent) {
        // Cleared first so the result holds only this intent's broadcasts.
        got.clear();
        worker.accept(intent);
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (Intent b : got) {
            String status = b.getStringExtra(X + "STATUS");
            // The greedy pattern strips everything through the last dot; for example, an ERROR
            // broadcast with STATUS ERROR_SAVING becomes "ERROR ERROR_SAVING".
            out.add(b.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        return out;
    }

    /**
     * Passing false gives the empty playlist that EXPAND fills. ALL_TRACKS lets tests check that
     * the repeat mode survives save, load and expand.
     */
    Playlist screenPlaylist(boolean tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio580109/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (tracks)
            builder.addTracks(app, R.array.Audio580109_track_files, R.array.Audio580109_track_titles,
                R.array.Audio580109_track_descriptions, R.array.Audio580109_track_types);
        return builder.build();
    }

    String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread answers each request, so a handler that blocks does not stop the server
        // accepting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void saveWritesTheFileOrEndsInErrorSaving() {
        Audio580109_PlaylistManager m = manager(Audio580109_PlaylistManager.class);
        Audio580109_PlaylistManager.setCurrentPlaylist(screenPlaylist(true));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(m::onHandleIntent, intent(P1, "SAVE", "t.json")));
        assertTrue(app.getFileStreamPath("t.json").length() > 0);
        assertEquals(PlaylistStatus.SAVED, Audio580109_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(m::onHandleIntent, intent(P1, "SAVE", null)));
    }

    @Test
    public void loadGivesFreshStaleNotFoundOrError() throws Exception {
        Audio580109_PlaylistManager m = manager(Audio580109_PlaylistManager.class);
        Playlist saved = screenPlaylist(true);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        new Playlist.PlaylistStore(saved).save(app, "t.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
            run(m::onHandleIntent, Audio580109_PlaylistManager.createLoadIntent(app, "t.json")));
        Playlist loaded = Audio580109_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved && loaded.matches(saved) && loaded.hasSameOrder(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audio580109_PlaylistManager.readStatus(app));
        // The pause makes the file older than the 1 ms limit used next.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
            run(m::onHandleIntent, intent(P1, "LOAD", "t.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m::onHandleIntent, intent(P1, "LOAD", "no.json")));
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"))) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(m::onHandleIntent, intent(P1, "LOAD", "bad.json")));
    }

    @Test
    public void expandFillsThePlaylistSavesItAndExpandsPodcasts() throws Exception {
        Audio580109_PlaylistManager m = manager(Audio580109_PlaylistManager.class);
        Audio580109_PlaylistManager.setCurrentPlaylist(screenPlaylist(false));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m::onHandleIntent, intent(P1, "EXPAND", "x.json")));
        Playlist expanded = Audio580109_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(expanded.getItem(0).isAsset() && app.getFileStreamPath("x.json").exists());

        String url = serve();
        server.createContext("/feed", ex -> {
            byte[] rss = ("<rss><channel><title>Show</title><item><title>One</title><enclosure url=\"" + url
                + "/1.mp3\" type=\"audio/mpeg\"/></item><item><title>No audio</title></item><item><title>Two</title>"
                + "<description>Second</description><enclosure url=\"" + url + "/2.mp3\"/></item></channel></rss>").getBytes();
            ex.sendResponseHeaders(200, rss.length);
            ex.getResponseBody().write(rss);
            ex.close();
        });
        FeedManager f = manager(FeedManager.class);
        // Static because FeedManager reads it inside getResources; it must be set before the
        // intent runs.
        FeedManager.feed = url + "/feed";
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(f::onHandleIntent, intent(P1, "EXPAND", "")));
        Playlist pod = Audio580109_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, pod.size());
        assertEquals(url + "/2.mp3", pod.getUri(1));
        assertEquals("Second", pod.getItem(1).description);
        assertTrue("Show".equals(pod.getItem(0).album) && pod.getItem(0).isCacheable());
        // No context is registered at this path, so the server answers with an error status and
        // expansion ends in ERROR_EXPANDING.
        FeedManager.feed = url + "/missing";
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(f::onHandleIntent, intent(P1, "EXPAND", "")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        FeedManager.feed = serve() + "/slow";
        server.createContext("/slow", ex -> {
            asked.countDown();
            try {
                // The 10 s cap keeps the handler from hanging forever if the cancel fails.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.close();
        });
        FeedManager m = manager(FeedManager.class);
        Audio580109_PlaylistManager.setCurrentPlaylist(screenPlaylist(false));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(i -> {
            Thread worker = new Thread(() -> m.onHandleIntent(i));
            worker.start();
            try {
                // Waiting for the request ensures the cancel arrives while expansion is blocked on
                // the network.
                assertTrue(asked.await(10, TimeUnit.SECONDS));
                // Delivered on the test thread while the worker thread is still inside
                // onHandleIntent.
                m.onStartCommand(new Intent(P1 + "action.CANCEL"), 0, 1);
                worker.join(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The release comes only after the join, so a worker that finished did so while its
            // request was still unanswered.
            release.countDown();
            assertTrue(!worker.isAlive());
        }, intent(P1, "EXPAND", "")));
        new Playlist.PlaylistStore(screenPlaylist(true)).save(app, "t.json");
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(m::onHandleIntent, intent(P1, "LOAD", "t.json")));
    }

    /** The manager with one podcast feed in place of the screen's bundled tracks. */
    public static class FeedManager extends Audio580109_PlaylistManager {
        static String feed;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Any other id falls through to the real resources, so titles and descriptions
                    // keep their bundled arrays.
                    return id == R.array.Audio580109_track_files ? new String[] {feed}
                        : id == R.array.Audio580109_track_types ? new String[] {"podcast"} : super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void secondManagerWorksUnderItsOwnPrefixAndStatusFile() {
        Audio580114_PlaylistManager m = manager(Audio580114_PlaylistManager.class);
        Playlist playlist = screenPlaylist(true);
        Audio580114_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(m::onHandleIntent, intent(P2, "SAVE", "u.json")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
            run(m::onHandleIntent, Audio580114_PlaylistManager.createLoadIntent(app, "u.json")));
        assertTrue(Audio580114_PlaylistManager.getCurrentPlaylist().matches(playlist));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m::onHandleIntent, intent(P2, "LOAD", "no.json")));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m::onHandleIntent, intent(P2, "EXPAND", "u.json")));
        assertEquals(3, Audio580114_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio580114_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.UNKNOWN, Audio580109_PlaylistManager.readStatus(app));
    }
}
