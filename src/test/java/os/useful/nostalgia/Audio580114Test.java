package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The second audio screen, opened from the first screen's menu, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio580114Test
{
    private static final String PREFIX = "os.useful.nostalgia.Audio580114.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio580109> first;
    private ActivityController<Audio580114> second;
    private RecyclerView list;

    @Before
    public void openSecondFromFirstScreensMenu()
    {
        // Bound services are created and connected as the system would (see Launcher); every
        // track lasts a minute.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        first = Robolectric.buildActivity(Audio580109.class).setup();
        settle();
        MenuBuilder menu = new MenuBuilder(first.get());
        first.get().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if ("More Tones".equals(String.valueOf(menu.getItem(i).getTitle())))
                first.get().onOptionsItemSelected(menu.getItem(i));
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Audio580114.class.getName(), started.getComponent().getClassName());
        first.pause();
        second = Robolectric.buildActivity(Audio580114.class, started).setup();
        first.stop();
        settle();
        list = second.get().findViewById(R.id.recycler);
    }

    @After
    public void closeScreens()
    {
        // The screens and their bound services go with their receivers, as LocalBroadcastManager
        // outlives each test.
        first.close();
        second.close();
        ShadowLooper.idleMainLooper();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Runs posted work and hands the started AudioService and second playlist manager their
     * intents, as the system would, until none is left.
     */
    private void settle()
    {
        ShadowLooper.idleMainLooper();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService())
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audioService().onStartCommand(intent, 0, 1);
            else if (name.equals(Audio580114_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio580114_PlaylistManager.class).create().get()
                        .onHandleIntent(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    private static AudioService audioService()
    {
        try
        {
            Field instance = AudioService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            return (AudioService)instance.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static String text(View view)
    {
        return String.valueOf(((TextView)view).getText());
    }

    @Test
    public void opensFromFirstScreensMenuWithItsOwnListAndTitle()
    {
        Audio580114 screen = second.get();
        assertEquals("More Tones", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("G4 tone", text(list.getChildAt(0).findViewById(R.id.track_row_title)));
        assertEquals("One second of an 880 Hz sine wave",
                text(list.getChildAt(1).findViewById(R.id.track_row_description)));
    }

    /** Brings the screen below back to the front, as the back key does. */
    private void back(ActivityController<?> front, ActivityController<?> below)
    {
        front.pause();
        below.restart().resume();
        front.stop();
        settle();
    }

    @Test
    public void tapPlaysItsTrackAndFirstScreenThenShowsIdleControls()
    {
        // The first screen plays its own track, then the second screen plays one of its tracks.
        back(second, first);
        RecyclerView firstList = first.get().findViewById(R.id.recycler);
        firstList.getChildAt(0).performClick();
        settle();
        assertEquals("A4 tone", text(first.get().findViewById(R.id.track_title)));
        back(first, second);
        list.getChildAt(1).performClick();
        settle();
        AudioService service = audioService();
        assertTrue(service.isPlaying());
        assertEquals("Audio580114/playlist_0", service.getPlaylist().id);
        assertEquals("A5 tone", service.getNowPlayingText());
        assertEquals("A5 tone", text(second.get().findViewById(R.id.track_title)));

        back(second, first);
        Audio580109 screen = first.get();
        assertTrue(service == audioService() && service.isPlaying());
        assertEquals("Audio580114/playlist_0", service.getPlaylist().id);
        assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
        assertEquals("0:00", text(screen.findViewById(R.id.time_total)));
        assertEquals(app.getString(R.string.no_track), text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Stopped", text(firstList.getChildAt(0).findViewById(R.id.track_row_state)));
    }

    @Test
    public void contextMenuTrackInfoShowsTheBundledTracksMetadata() throws Exception
    {
        // The bundled track is read from its asset's descriptor; every descriptor stands for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone_g4.ogg");
        ShadowMediaMetadataRetriever.addMetadata("tone_g4.ogg",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata("tone_g4.ogg",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("Track info", String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu.getListView()).performItemClick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The details are read on a background thread and shown on the main one.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == progress; i++)
        {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("G4 tone", text(info.findViewById(R.id.title_text)));
        assertEquals("Sine Band", text(info.findViewById(R.id.artist_text)));
        assertEquals("1999", text(info.findViewById(R.id.year_text)));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("One second of a 392 Hz sine wave",
                text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void itsManagerServesItUnderItsOwnPrefixAndStatusFile() throws Exception
    {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_SAVED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // The screen's own SAVE and LOAD, as it sends them on stop and restart.
        Audio580114 screen = second.get();
        Method save = Audio580114.class.getDeclaredMethod("savePlaylist");
        Method load = Audio580114.class.getDeclaredMethod("loadPlaylist", long.class);
        save.setAccessible(true);
        load.setAccessible(true);
        save.invoke(screen);
        settle();
        assertTrue(app.getFileStreamPath("Audio580114_playlist.json").length() > 0);
        load.invoke(screen, 86400000L);
        settle();
        // The screen takes the loaded playlist and saves it back.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED",
                "broadcast.PLAYLIST_SAVED"), heard);
        assertSame(Audio580114_PlaylistManager.getCurrentPlaylist().getItem(1),
                ((TrackListAdapter)list.getAdapter()).getItem(1));
        assertEquals("SAVED", app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertFalse(app.getSharedPreferences("os.useful.nostalgia.Audio580109.PlaylistManager",
                Context.MODE_PRIVATE).contains("STATUS"));
    }
}
