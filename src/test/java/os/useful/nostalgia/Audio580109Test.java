/*
 * Drives the screen the launcher starts under Robolectric, with real bound services, a mocked
 * media player and AsyncTasks that run at once. settle() idles the main looper and hands each
 * started AudioService intent to the instance the test's own binding obtained. It gathers all
 * other started services for inspection. Tests act through rows, buttons, options and context
 * menus, then check the views, the service's state, saved preferences, toasts and shared intents.
 * tearDown destroys every launched screen before unbinding, so services and receivers end with
 * each test.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The audio screen as the launcher starts it, with the real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio580109Test {
    /**
     * Preferences, files and started services are all read through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start intents for services other than AudioService, gathered by settle().
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Every controller launched, including ones a test already destroyed; tearDown skips those.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set when the test binding connects in setUp; settle() needs it before any AudioService
     * intent arrives.
     */
    private AudioService service;
    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast holds because the service hands out a ServiceBinder.
            service = ((ServiceBinder<AudioService>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * The latest launched controller; the rotation test keeps using it to recreate the screen.
     */
    private ActivityController<Audio580109> controller;
    /**
     * Reassigned after each recreation, since the old activity is gone.
     */
    private Audio580109 screen;

    @Before
    public void setUp() {
        // Bound services are created and connected for real, as in Launcher.
        System.setProperty("robolectric.bindRealServices", "true");
        // Every track is a minute long and prepares at once; assets read as one source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Maps every asset file descriptor to the data source asset, which
        // rotationKeepsStatusAndTrackInfo gives metadata to.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Background work runs at once on the calling thread; its results are posted to the main
        // looper, which settle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The test's own binding stands for the started state that keeps AudioService alive on a
        // device between the screen's bindings, and hands the test the instance.
        app.bindService(new Intent(app, AudioService.class), binding, Context.BIND_AUTO_CREATE);
    }

    @After
    public void tearDown() {
        // Screens close and the services go, so none of their receivers outlives the test.
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        // Unbinding after the screens close lets the services be destroyed; the idle then runs
        // whatever that posts.
        app.unbindService(binding);
        ShadowLooper.idleMainLooper();
        // Cleared so the property does not carry over to other test classes in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
    }

    private Audio580109 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher entry is this screen, so the test starts it as a user would.
        assertEquals(Audio580109.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Audio580109.class, launch).setup();
        screens.add(controller);
        settle();
        return screen = controller.get();
    }

    /**
     * Runs posted work; intents started for AudioService go to the bound instance as the system
     * would deliver them, the others are kept.
     */
    private void settle() {
        ShadowLooper.idleMainLooper();
        // Drains started intents in order; handling one may start more, and the loop picks those
        // up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every intent is delivered with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
                ShadowLooper.idleMainLooper();
            } else {
                otherServices.add(intent);
            }
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out rows have holders; an off-screen position would give null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        // Reads the given TextView of each row, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(activity, i).findViewById(id)).getText().toString());
        return texts;
    }

    private void tap(int position) {
        row(screen, position).performClick();
        settle();
    }

    /** The options menu as the action bar builds it. */
    private Menu optionsMenu() {
        // A fresh MenuBuilder on every call, so checked states come from onPrepareOptionsMenu and
        // not from an earlier menu.
        MenuBuilder menu = new MenuBuilder(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) {
        // Calls the screen's handler directly, as the action bar would on a tap.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        settle();
    }

    /** A long press on the row: the context menu dialog the window shows. */
    private AlertDialog contextMenu(int position) {
        row(screen, position).performLongClick();
        settle();
        // Takes the most recently created AlertDialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getItem(i).toString());
        return titles;
    }

    private void pick(AlertDialog menu, String title) {
        // Clicks by the visible title, so tests do not depend on item positions.
        shadowOf(menu).clickOnItem(items(menu).indexOf(title));
        settle();
    }

    private String sharedText() {
        // The next activity the screen started must be a plain-text share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheTrackListAndIdleControls() {
        launch();
        // Row texts appear in playlist order, matching the screen's resource arrays.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio580109_track_titles)),
                rows(screen, R.id.track_row_title));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio580109_track_descriptions)),
                rows(screen, R.id.track_row_description));
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Both bindings connected: the service took the screen's playlist, the cache service
        // merges the screen's old cache file.
        assertEquals("Audio580109/playlist_0", service.getPlaylist().id);
        assertTrue(service.isStopped());
        boolean merging = false;
        // The merge request is among the kept intents: its FILENAME names the old cache file and
        // MERGE_AND_DELETE is set.
        for (Intent intent : otherServices)
            merging |= "Audio580109_cache.dat".equals(intent.getStringExtra("os.useful.nostalgia.extra.FILENAME"))
                    && intent.getBooleanExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", false);
        assertTrue(merging);
    }

    @Test
    public void tapPlaysAndTheControlsFollowAndAct() {
        launch();
        // Row 1 is the C5 tone; tapping it plays through the real service.
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("C5 tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(60000, bar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", ((TextView) row(screen, 1).findViewById(R.id.track_row_state)).getText().toString());
        // Advances the looper clock 2 s so the screen's position updates run; the shadow player's
        // position follows the same clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is in ms, so a little over 2000 / 1000 gives 2.
        assertEquals(2, bar.getProgress() / 1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // A drag on the seek bar.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.play);
        // Play resumes from the 30 s seek, not from the start.
        assertTrue(service.isPlaying() && service.getCurrentPosition() / 1000 == 30);
        click(R.id.next);
        assertEquals("E5 tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("C5 tone", service.getNowPlayingText());
        assertEquals("C5 tone", text(R.id.track_title));

        // Another playlist takes the service (the one it held is the screen's own object): prev
        // and next then only move the screen's track.
        Playlist mine = service.getPlaylist();
        // A one-track playlist from an asset; the service now holds neither the screen's list nor
        // its index.
        Playlist other = new Playlist.PlaylistBuilder("elsewhere", "Other")
                .addTracks(new String[] { "tone_g4.ogg" }, null, null, new String[] { "asset" }).build();
        service.setPlaylist(other);
        settle();
        // next moves the screen's own playlist from index 1 to 2 and starts nothing.
        click(R.id.next);
        assertEquals(2, mine.getCurrentIndex());
        click(R.id.prev);
        // Two prevs from index 2 reach 0.
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertTrue(row(screen, 0).isActivated());
        // The service stays stopped on the other playlist, at index 0, untouched by the screen's
        // buttons.
        assertTrue(service.isStopped() && service.getPlaylist() == other && other.getCurrentIndex() == 0);
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button always has the active tint; shuffle takes it only while on.
        assertFalse(shuffle.getColorFilter().equals(play.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The mode is saved by name in the preferences file and also applied to the service.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable the repeat button now shows.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Unlike the buttons, menu choices must show no toast; the count is compared after both.
        int toasts = ShadowToast.shownToastCount();
        choose(R.id.repeat_mode_all);
        choose(R.id.shuffle_mode_off);
        menu = optionsMenu();
        // Each group is single choice: checking one item unchecks its sibling.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && !menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && !menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private SharedPreferences prefs() {
        // The preferences file where the screen saves its shuffle and repeat modes.
        return app.getSharedPreferences("os.useful.nostalgia.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void sharesNowPlayingOrTrackOrPlayerName() {
        // The playlist manager is still loading when the screen opens: nothing to describe yet.
        SharedPreferences status =
                app.getSharedPreferences("os.useful.nostalgia.Audio580109.PlaylistManager", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the screen reads LOADING when it launches.
        status.edit().putString("STATUS", "LOADING").commit();
        launch();
        choose(R.id.share);
        // With no track to describe, the player's name is shared.
        assertEquals("Listening to Nostalgia", sharedText());
        controller.pause().stop().destroy();
        // The next launch starts with no stored status.
        status.edit().clear().commit();

        launch();
        tap(1);
        choose(R.id.share);
        // While a track plays, the share names that track.
        assertEquals("Listening to C5 tone", sharedText());
        // Share from a row's menu names that row's track, not the playing one.
        pick(contextMenu(2), "Share");
        assertEquals("Listening to E5 tone", sharedText());
    }

    @Test
    public void contextMenuOffersRingtoneOnlyWithAPhoneRadio() {
        launch();
        AlertDialog menu = contextMenu(0);
        // The menu's title is the row's track title.
        assertEquals("A4 tone", shadowOf(menu).getTitle());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), items(menu));
        menu.dismiss();
        // With PHONE_TYPE_NONE the device reports no phone radio; only the ringtone item drops and
        // the other sound types stay.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                items(contextMenu(0)));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() {
        // Keyed on the asset source every asset maps to in setUp, so every track reads this
        // artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        launch();
        tap(1);
        pick(contextMenu(0), "Track info");
        // The test uses 2 as the track-info dialog's id among the screen's managed dialogs.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity, so the screen must be read again from the
        // controller.
        controller.configurationChange(landscape);
        assertNotSame(screen, controller.get());
        screen = controller.get();
        settle();
        // The new screen gets the title and duration back from the still-playing service.
        assertEquals("C5 tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // The framework shows a managed dialog again from the saved state (restoreManagedDialogs);
        // Robolectric's showDialog keeps none, so the test takes that step.
        screen.showDialog(2);
        info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("A4 tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("One second of a 440 Hz sine wave",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // No album was added to the metadata, so the album view stays hidden.
        assertFalse(info.findViewById(R.id.album_text).getVisibility() == View.VISIBLE);

        // Turned back while row 0's info is still being read and the playlist manager loads: the
        // new screen has no playlist yet when the framework shows the progress dialog again.
        info.dismiss();
        controller.visible();
        // Tasks run from now on are dropped, so row 0's info read stays unfinished across the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(contextMenu(0), "Track info");
        // Written after the pick, so only the recreated screen sees the manager as loading.
        app.getSharedPreferences("os.useful.nostalgia.Audio580109.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        screen = controller.get();
        // Immediate task execution is restored before the dialog is shown again and the screen's
        // work resumes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stands for the framework showing the progress dialog again; with no playlist yet, the
        // screen must still end up showing A4 tone's info.
        screen.showDialog(3);
        settle();
        info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("A4 tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void cacheSyncKeepsFilesOnDiskWhileOffline() throws Exception {
        // Rows 0 and 1 have their files in the cache, one saved and one just downloaded, and the
        // device has no connection when the screen opens.
        String[] uris = app.getResources().getStringArray(R.array.Audio580109_track_files);
        // An 8-entry cache map holding files for the first two uris, registered under the name the
        // cache service reads.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (int i = 0; i < 2; i++) {
            File file = new File(app.getFilesDir(), "track" + i);
            // Empty files are enough; only their existence on disk matters.
            new FileOutputStream(file).close();
            map.put(uris[i], file.getPath());
        }
        map.setSaved(uris[0], true);
        map.setStatus(uris[1], CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerMap("audio_cache.dat", map);
        // A null active network means the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            launch();
            // Both entries must stay saved and row 1 must keep DOWNLOADED: opening offline neither
            // drops nor resets cached tracks.
            assertTrue(map.get(uris[0]).saved && map.get(uris[1]).saved);
            assertEquals(CacheItem.CacheState.DOWNLOADED, map.get(uris[1]).state);
        } finally {
            // Unregistered in finally so the static map does not reach other tests.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void stopMenuItemAndGoToCurrentTrackToast() {
        launch();
        choose(R.id.goto_current_track);
        // Before any tap nothing plays, so the menu item only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tap(0);
        assertTrue(service.isPlaying());
        choose(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, not No track selected as at launch.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void playlistLoadedWhilePlayingKeepsThePlayingRow() throws Exception {
        launch();
        tap(1);
        // A saved copy of the screen's playlist, at its first row, reaches the screen through its
        // manager.
        new Playlist.PlaylistStore(service.getPlaylist()).save(app, "Audio580109_playlist.json");
        // The manager service runs directly, handling its load intent on the test thread.
        Robolectric.buildService(Audio580109_PlaylistManager.class).create().get()
                .onHandleIntent(Audio580109_PlaylistManager.createLoadIntent(app, "Audio580109_playlist.json"));
        settle();
        // The loaded playlist replaces the service's, and playback goes on.
        assertTrue(service.getPlaylist() == Audio580109_PlaylistManager.getCurrentPlaylist() && service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Row 1 stays current, as the saved copy kept index 1.
        assertTrue(row(screen, 1).isActivated() && !row(screen, 0).isActivated());
        click(R.id.next);
        // next continues from the kept index.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("E5 tone", service.getNowPlayingText());
    }
}
