/*
 * Tests the track info dialog opened from a row's context menu for a bundled asset, local files
 * and live streams, whose Shoutcast status page is served from loopback. It also tests cancelling
 * the wait. Its static helpers start the screen with its services, load a playlist through the
 * playlist manager, run started IntentServices on the test thread, build a row's menu and read the
 * dialogs, and RingtoneTest reuses them. start must come before menuItem or trackInfo, and close
 * must follow every test so that the static controller and the current playlist do not carry over.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info through the screen's context menu; its helpers also serve RingtoneTest. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Hands the screen a saved playlist of two tracks through the playlist manager's LOAD. */
    static void loadPlaylist(String[] files, String[] types) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Titles are always First and Second, and descriptions are "Own text" and empty, so files
        // and types need exactly two entries each.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio580109/playlist_0", "Tracks")
                .addTracks(files, new String[] { "First", "Second" }, new String[] { "Own text", "" }, types).build();
        // The playlist is saved under the file name that the LOAD intent then names.
        new Playlist.PlaylistStore(playlist).save(app, "Audio580109_playlist.json");
        app.startService(Audio580109_PlaylistManager.createLoadIntent(app, "Audio580109_playlist.json"));
        // settle runs the playlist manager's LOAD on this thread before returning.
        settle();
    }

    /**
     * This is static so that close can end the screen from other test classes' After methods.
     */
    static ActivityController<Audio580109> controller;

    /** Starts the screen through the launcher intent, with its services, as Launcher does. */
    static Audio580109 start() throws Exception {
        // The property is set before the activity is built, so its service bindings use the app's
        // services; close clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(Audio580109.class, launch).setup();
        settle();
        return controller.get();
    }

    /** Closes the screen, so its services end and leave no state to the next test class. */
    static void close() throws Exception {
        // The controller is null when no screen was started in the test.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        settle();
        System.clearProperty("robolectric.bindRealServices");
        // The playlist manager's current playlist is static, so it is cleared to keep the tests
        // independent.
        Audio580109_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs posted work and the work services started, on this thread; returns their intents. */
    static List<Intent> settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // IntentService normally runs onHandleIntent on its worker thread. Calling the protected
        // method by reflection runs it synchronously here.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        List<Intent> ran = new ArrayList<>();
        // The loop repeats until idling leaves no started service, since handled work can post
        // more work or start more services.
        for (;;) {
            ShadowLooper.idleMainLooper();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null)
                return ran;
            // An intent without a component counts as Object, so it is taken off the queue without
            // running, like any service that is not an IntentService.
            Class<?> c = i.getComponent() != null ? Class.forName(i.getComponent().getClassName()) : Object.class;
            if (IntentService.class.isAssignableFrom(c)) {
                // Each intent gets a freshly created service instance.
                work.invoke(Robolectric.buildService(c.asSubclass(IntentService.class), i).create().get(), i);
                ran.add(i);
            }
        }
    }

    /** The row's context menu item of that group, as a long press on the row builds the menu. */
    static MenuItem menuItem(Audio580109 screen, int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must already be bound, or there is no view holder to build the menu from.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        // Returns null when no item has that group, for example the ringtone item on a device
        // without a phone.
        return null;
    }

    /** Asks for track info and waits until the progress dialog gives way to the info dialog. */
    static Dialog trackInfo(Audio580109 screen, int position) throws Exception {
        // Robolectric prepares a kept dialog only when it is made, Android on every showDialog.
        screen.removeDialog(2);
        screen.onContextItemSelected(menuItem(screen, position, 6));
        // Dialog 3 is the progress dialog and must be showing at once.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // Polls up to 400 times every 25 ms, about 10 seconds, for dialog 3 to go. Each round
        // idles the looper so the background result can be delivered.
        for (int i = 0; i < 400 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /** A field's text, or null when its text, heading and line are all hidden. */
    static String shown(Dialog dialog, String field) {
        View[] views = new View[3];
        String[] parts = { "_text", "_heading", "_line" };
        for (int i = 0; i < 3; i++) {
            views[i] = dialog.findViewById(dialog.getContext().getResources()
                    .getIdentifier(field + parts[i], "id", "os.useful.nostalgia"));
            // A field's text, heading and line must always share one visibility.
            assertEquals(views[0].getVisibility(), views[i].getVisibility());
        }
        return views[0].getVisibility() == View.VISIBLE ? ((TextView) views[0]).getText().toString() : null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void bundledTrackShowsItsMetadataAndDescription() throws Exception {
        // An asset is read through its file descriptor: the data source is named by its size.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // For example, an asset of N bytes at offset O becomes "N@O". The metadata added
                // below is then keyed by the same name the screen's descriptor for that asset
                // produces.
                return new FileInputStream(fd).getChannel().size() + "@" + offset;
            } catch (Exception e) {
                return "?";
            }
        });
        android.content.res.AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_c5.ogg");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio580109 screen = start();
        // With no playlist loaded, row 1 is the bundled tone.
        Dialog info = trackInfo(screen, 1);
        assertEquals("C5 tone", title(info));
        assertEquals("Tone Band", shown(info, "artist"));
        assertNull(shown(info, "album"));
        assertEquals("2019", shown(info, "year"));
        assertNull(shown(info, "shoutcast"));
        assertEquals("One second of a 523 Hz sine wave", shown(info, "description"));
        // The task field is cleared once the info dialog is shown.
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void localFileGoesThroughLocalInfoCallback() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.ogg");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Home Album");
        Audio580109 screen = start();
        loadPlaylist(new String[] { "file://" + file.getPath(), "/nowhere.ogg" }, new String[] { "local", "local" });
        Dialog info = trackInfo(screen, 0);
        assertEquals("First", title(info));
        assertEquals("Home Album", shown(info, "album"));
        assertEquals("Own text", shown(info, "description"));
        // Nothing readable: the dialog still opens, with the item's title and no description.
        info = trackInfo(screen, 1);
        assertEquals("Second", title(info));
        assertNull(shown(info, "album"));
        assertNull(shown(info, "description"));
    }

    /**
     * Servers are stopped before close, so no request hangs while the screen shuts down.
     */
    final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (HttpServer server : servers)
            server.stop(0);
        close();
    }

    /** A server on loopback answering every request with the page; returns the stream's uri. */
    String serve(String page, CountDownLatch hold, AtomicInteger queries) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.incrementAndGet();
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    @Test
    public void liveStreamShowsShoutcastFiguresAndRemembersABadAnswer() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // A latch at zero never blocks, so both servers answer at once.
        CountDownLatch go = new CountDownLatch(0);
        String bad = serve("<html>Welcome</html>", go, queries);
        Audio580109 screen = start();
        loadPlaylist(new String[] { serve("<body>12,1,40,100,9,128,Band - Song</body>", go, queries), bad },
                new String[] { "live_stream", "live_stream" });
        Dialog info = trackInfo(screen, 0);
        String nl = System.getProperty("line.separator");
        assertEquals("First" + nl + nl + "Band - Song", title(info));
        // The figures by position: 12 listeners, 1 online, 40 peak, 100 maximum, 9 unique, 128
        // kbps, then the song, which follows the title after a blank line.
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, "shoutcast"));
        // Not a status page: the uri is remembered and the dialog shows the item's own text.
        for (int ask = 0; ask < 2; ask++) {
            info = trackInfo(screen, 1);
            // lastBadHtml holds the uri of the page that had no figures. One query per server
            // makes 2, and that count holds on the second ask.
            assertEquals(bad, screen.lastBadHtml);
            assertEquals("Second", title(info));
            assertNull(shown(info, "shoutcast"));
            // Asked again, no query is made.
            assertEquals(2, queries.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // The server's answer is held back until the latch is counted down, so the task is still
        // waiting when it is cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        String uri = serve("<body>1,1,1,1,1,1,Song</body>", hold, queries);
        Audio580109 screen = start();
        loadPlaylist(new String[] { uri, uri }, new String[] { "live_stream", "live_stream" });
        screen.onContextItemSelected(menuItem(screen, 0, 6));
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = shadowOf(screen).getDialogById(3);
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertTrue(!progress.isShowing());
        // The answer that comes afterwards opens no dialog.
        hold.countDown();
        // Waits up to 1 second for the request to reach the server, then 300 ms for the late
        // answer to arrive.
        for (int i = 0; i < 40 && queries.get() == 0; i++)
            Thread.sleep(25);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(2));
        // A new request starts afresh.
        assertTrue(title(trackInfo(screen, 1)).endsWith("Song"));
    }
}
