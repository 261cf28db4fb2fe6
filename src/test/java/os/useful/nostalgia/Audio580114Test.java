/*
 * Drives the first audio screen through its options menu to open the second screen, then checks
 * the second screen's title and rows, and that tapping a row starts playback on a real
 * AudioService. The ServiceConnection stores the bound service. settle() pumps the main looper and
 * hands start intents aimed at AudioService to that service's onStartCommand, because Robolectric
 * only records started services. The service must therefore be bound before any screen is built,
 * or settle() would dereference a null service.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The second audio screen, opened from the first screen's menu, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio580114Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio580109> first;
    private ActivityController<Audio580114> second;
    private AudioService service;
    /**
     * service stays null until onServiceConnected runs; the cast assumes AudioService's binder is
     * a ServiceBinder whose serviceRef still holds the service.
     */
    private final ServiceConnection binding = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = ((ServiceBinder<AudioService>)binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @After
    public void closeScreens()
    {
        // The screens and their bound services go with their receivers, as LocalBroadcastManager
        // outlives each test.
        first.close();
        second.close();
        // Unbinding comes after both screens close, and the looper is idled so that the callbacks
        // posted by the closes and the unbind run before the next test.
        app.unbindService(binding);
        ShadowLooper.idleMainLooper();
        // System properties live for the whole JVM, so without this later tests would also bind
        // real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Runs posted work and hands AudioService the intents started for it, as the system would. */
    private void settle()
    {
        ShadowLooper.idleMainLooper();
        // Each onStartCommand can post work or start further services, so the looper is idled
        // after each intent and the queue is polled until empty. Intents for other services are
        // taken off the queue without being run, and every delivery uses startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(View view)
    {
        // String.valueOf turns null text into "null"; a view that is not a TextView throws
        // ClassCastException.
        return String.valueOf(((TextView)view).getText());
    }

    @Test
    public void opensFromFirstScreensMenuWithItsOwnRowsAndATapPlaysItsTrack()
    {
        // Bound services are created and connected as the system would (see Launcher); every
        // track lasts a minute.
        System.setProperty("robolectric.bindRealServices", "true");
        // The second MediaInfo argument is the preparation delay, so every source prepares at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.bindService(new Intent(app, AudioService.class), binding, Context.BIND_AUTO_CREATE);
        first = Robolectric.buildActivity(Audio580109.class).setup();
        settle();
        // The options menu is built and filled by hand and the item is picked by title; if no
        // title matches, nothing is started and started is null.
        MenuBuilder menu = new MenuBuilder(first.get());
        first.get().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if ("More Tones".equals(String.valueOf(menu.getItem(i).getTitle())))
                first.get().onOptionsItemSelected(menu.getItem(i));
        Intent started = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Audio580114.class.getName(), started.getComponent().getClassName());
        // Pausing the first screen, setting up the second, then stopping the first follows the
        // order Android uses when one activity opens another.
        first.pause();
        second = Robolectric.buildActivity(Audio580114.class, started).setup();
        first.stop();
        // Runs the service intents the second screen sent while starting, before its rows are
        // read.
        settle();

        Audio580114 screen = second.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("More Tones", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("G4 tone", text(list.getChildAt(0).findViewById(R.id.track_row_title)));
        assertEquals("One second of an 880 Hz sine wave",
                text(list.getChildAt(1).findViewById(R.id.track_row_description)));
        // Tapping the second row must leave the service playing the screen's first playlist, with
        // that row's title as the now-playing text both in the service and on screen.
        list.getChildAt(1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Audio580114/playlist_0", service.getPlaylist().id);
        assertEquals("A5 tone", service.getNowPlayingText());
        assertEquals("A5 tone", text(screen.findViewById(R.id.track_title)));
    }
}
