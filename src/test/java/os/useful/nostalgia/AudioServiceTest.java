/*
 * Drives AudioService directly under Robolectric and checks its behaviour: track navigation, what
 * happens at the end of a track under each repeat mode, retrying and then reporting player errors,
 * auto-play hand-over from the playlist managers, and the choice of data source. setUp fixes how
 * every shadow MediaPlayer prepares, keeps the shadow of each newly created player in lastPlayer,
 * and captures the service's local broadcasts into broadcasts. Each test starts actions through
 * send, which calls onStartCommand and then idles the main looper so posted work runs before the
 * assertions. states and last read the captured broadcasts back.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Besides never preparing, this uri is also mapped to a cached file and typed live_stream in
	 * the source test, where it shows that live streams ignore a cached file.
	 */
	private static final String BAD = "http://127.0.0.1:9/bad.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * The listener in setUp replaces this with every new player, so a test must read it after the
	 * action that created the player it wants to complete or fail.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		// Every source is a one-minute track that prepares at once, except BAD, which never does.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(BAD))
				? new ShadowMediaPlayer.MediaInfo(60000, -1) : new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Keeping only the newest shadow lets a test compare references to tell whether a replay
		// built a fresh player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		IntentFilter filter = new IntentFilter("os.useful.nostalgia.broadcast.STATE_CHANGED");
		filter.addAction("os.useful.nostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("os.useful.nostalgia.broadcast.POSITION_CHANGED");
		filter.addAction("os.useful.nostalgia.broadcast.TRACK_CHANGED");
		filter.addAction("os.useful.nostalgia.broadcast.ERROR");
		// With the default category in the filter, broadcasts that carry that category still match
		// the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The service is created but never started through the controller; send calls
		// onStartCommand on the bound instance instead.
		controller = Robolectric.buildService(AudioService.class).create();
		// The screen binds with the START intent and reads the service through the binder.
		Intent bind = new Intent("os.useful.nostalgia.audio.action.START", null, app, AudioService.class);
		// The binder's serviceRef hands back the service the controller built, so the tests and
		// the controller share one instance.
		service = ((ServiceBinder<AudioService>)controller.get().onBind(bind)).serviceRef.get();
	}

	/**
	 * Titles run "Track 0" to "Track n-1", and descriptions and types are null. For example,
	 * playlist("screen", BAD) has the single title "Track 0" that the error-message check expects.
	 */
	private static Playlist playlist(String id, String... uris) {
		String[] titles = new String[uris.length];
		for ( int i = 0; i < uris.length; i++ )
			titles[i] = "Track " + i;
		return new Playlist.PlaylistBuilder(id, "List").addTracks(uris, titles, null, null).build();
	}

	/** The screen's own playlist: its three bundled tracks, built as the screen builds it. */
	private Playlist threeTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The id is set by hand so that it equals the PLAYLIST_ID extra the auto-play intent
		// carries.
		builder.id = "Audio580109/playlist_0";
		return builder.addTracks(app, R.array.Audio580109_track_files, R.array.Audio580109_track_titles,
				R.array.Audio580109_track_descriptions, R.array.Audio580109_track_types).build();
	}

	/** Starts the service with an action as the screen does, then runs the main looper. */
	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if ( trackIndex!=null )
			intent.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", trackIndex.intValue());
		intent.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE", 0);
		// Flags are 0 and the start id is 1 for every call.
		service.onStartCommand(intent, 0, 1);
		// LocalBroadcastManager delivers through the main looper, so broadcasts reach the list
		// only after this idle.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Values come in broadcast order, so the last entry is the latest state.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for ( Intent intent : broadcasts )
			if ( intent.getAction().endsWith("STATE_CHANGED") )
				states.add(intent.getStringExtra("os.useful.nostalgia.extra.STATE"));
		return states;
	}

	/**
	 * The action is given without its prefix, as in last("ERROR"). Returns the most recent match,
	 * or null if none arrived.
	 */
	private Intent last(String action) {
		Intent found = null;
		for ( Intent intent : broadcasts )
			if ( intent.getAction().equals("os.useful.nostalgia.broadcast." + action) )
				found = intent;
		return found;
	}

	@Test
	public void nextAndPrevMoveOnEvenUnderRepeatOne() {
		Playlist playlist = threeTracks();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), null);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("C5 tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		send(service.getPrevAction(), null);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// At the first track with repeat off there is no previous: playback goes on.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		send(service.getPrevAction(), null);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		Playlist playlist = threeTracks();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// The shadow calls the service's completion listener at once; the idle runs whatever that
		// listener posted.
		lastPlayer.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		lastPlayer.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		ShadowMediaPlayer before = lastPlayer;
		lastPlayer.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertEquals(0, playlist.getCurrentIndex());
		// A different shadow shows the replay created a new player rather than reusing the old
		// one.
		assertTrue(service.isPlaying() && lastPlayer!=before);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		lastPlayer.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
	}

	@Test
	public void failingTrackIsRetriedThenReported() {
		Playlist playlist = playlist("screen", BAD);
		service.setPlaylist(playlist);
		service.retryCount = 0;
		send(service.getPlayAction(), 0);
		for ( int attempt = 0; attempt < 3; attempt++ ) {
			// No idle here, because the counts and the state are read straight after the listener
			// runs.
			lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			assertEquals(attempt + 1, service.retryCount);
			assertNull(last("ERROR"));
			assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		}
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.error_playing_track, "Track 0"),
				last("ERROR").getStringExtra("os.useful.nostalgia.extra.ERROR_MESSAGE"));
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	/** The auto-play intent that Audio580109's row action of group 11 hands the download cache. */
	private PendingIntent autoPlayIntent(int position) {
		// The extras name the playlist and carry a PendingIntent that loads it from file, for the
		// case where the service does not hold that playlist when the intent arrives.
		Intent play = new Intent("os.useful.nostalgia.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", position);
		play.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE", 0);
		play.putExtra("os.useful.nostalgia.extra.PLAYLIST_ID", "Audio580109/playlist_0");
		play.putExtra("os.useful.nostalgia.extra.PLAYLIST_MANAGER_PREFIX", Audio580109_PlaylistManager.getActionPrefix());
		play.putExtra("os.useful.nostalgia.extra.TITLE", "E5 tone");
		play.putExtra("os.useful.nostalgia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(),
				Audio580109_PlaylistManager.createLoadIntent(app, "Audio580109_playlist.json"), 0));
		// A fresh request code keeps each PendingIntent distinct; otherwise, with flags 0, an
		// earlier PendingIntent with the same intent would be returned with its old extras.
		return PendingIntent.getService(app, IdGenerator.nextId(), play, 0);
	}

	@Test
	public void autoPlayTakesThePlaylistItDoesNotHoldOnceLoadedOrExpanded() throws Exception {
		Audio580109_PlaylistManager manager = Robolectric.buildService(Audio580109_PlaylistManager.class).create().get();
		for ( boolean saved : new boolean[] { true, false } ) {
			// The other screen's track plays; the first screen's playlist is saved, or is in no file.
			service.setPlaylist(playlist("Audio580114/playlist_0", "tone_g4.ogg"));
			send(service.getPlayAction(), 0);
			Audio580109_PlaylistManager.setCurrentPlaylist(threeTracks());
			manager.onHandleIntent(PlaylistManagerTest.intent(PlaylistManagerTest.P1, "SAVE", "Audio580109_playlist.json"));
			if ( !saved )
				app.deleteFile("Audio580109_playlist.json");
			// The download cache sends the auto-play intent for track 2 once the file is in.
			autoPlayIntent(2).send();
			service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			// Another playlist loading meanwhile starts nothing.
			AudioService.onPlaylistLoaded(playlist("elsewhere", "http://127.0.0.1:9/y.mp3"));
			// The next queued start is the load intent carried in the PLAYLIST_LOAD_INTENT extra,
			// which the manager then runs.
			manager.onHandleIntent(shadowOf(app).getNextStartedService());
			ShadowLooper.idleMainLooper();
			if ( !saved ) {
				assertEquals("Audio580114/playlist_0", service.getPlaylist().id);
				// The screen answers PLAYLIST_NOT_LOADED with EXPAND from its arrays, saved after.
				Audio580109_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio580109/playlist_0", "N").build());
				manager.onHandleIntent(PlaylistManagerTest.intent(PlaylistManagerTest.P1, "EXPAND", "Audio580109_playlist.json"));
				ShadowLooper.idleMainLooper();
			}
			assertTrue(service.isPlaying());
			assertEquals("Audio580109/playlist_0", service.getPlaylist().id);
			assertEquals(2, service.getPlaylist().getCurrentIndex());
			assertEquals("E5 tone", service.getNowPlayingText());
		}

		// The second screen's manager hands its expansion over too.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", 1)
				.putExtra("os.useful.nostalgia.extra.PLAYLIST_ID", "Audio580114/playlist_0")
				.putExtra("os.useful.nostalgia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(),
						Audio580114_PlaylistManager.createLoadIntent(app, "Audio580114_playlist.json"), 0));
		// No PLAYER_TYPE extra here, unlike send.
		service.onStartCommand(play, 0, 1);
		Audio580114_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio580114/playlist_0", "N").build());
		Robolectric.buildService(Audio580114_PlaylistManager.class).create().get()
				.onHandleIntent(PlaylistManagerTest.intent(PlaylistManagerTest.P2, "EXPAND", ""));
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPlaying());
		assertEquals("Audio580114/playlist_0", service.getPlaylist().id);
		assertEquals("C5 tone", service.getNowPlayingText());

		// Auto-play was used up: a later hand-over starts nothing of its own.
		send(service.getStopAction(), null);
		service.setPlaylist(threeTracks());
		assertTrue(service.isStopped());
	}

	@Test
	public void sourceIsAssetDownloadedFileOrStream() throws Exception {
		String url = "http://127.0.0.1:9/b.mp3";
		File file = new File(app.getFilesDir(), "b.mp3");
		// An empty file is enough, since only its presence at the mapped path is tested.
		new FileOutputStream(file).close();
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.put(url, file.getPath());
		map.put(BAD, file.getPath());
		// Registered for the whole process and reset in finally, so later tests see no cache
		// entries.
		AudioCacheService.registerMap("audio_cache.dat", map);
		String[] uris = { "tone_a4.ogg", url, BAD };
		Playlist playlist = new Playlist.PlaylistBuilder("p", "P")
				.addTracks(uris, null, null, new String[] { "asset", "remote", "live_stream" }).build();
		service.setPlaylist(playlist);
		try {
			send(service.getPlayAction(), 1);
			assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
			assertFalse(service.isStreaming());
			// A live stream is streamed even with a file under its uri.
			send(service.getPlayAction(), 2);
			assertEquals(DataSource.toDataSource(BAD), lastPlayer.getDataSource());
			assertTrue(service.isStreaming());
			// Without its file the remote track streams too.
			file.delete();
			send(service.getPlayAction(), 1);
			assertEquals(DataSource.toDataSource(url), lastPlayer.getDataSource());
			assertTrue(service.isStreaming());
			// An asset is opened under the playlist's folder: none holds it there.
			playlist.folder = "nowhere";
			// At 3, the first failure is reported at once instead of retried, as the retry test
			// shows.
			service.retryCount = 3;
			send(service.getPlayAction(), 0);
			assertNotNull(last("ERROR"));
			playlist.folder = null;
			send(service.getPlayAction(), 0);
			assertTrue(service.isPlaying() && !service.isStreaming());
		} finally {
			AudioCacheService.registerMap("audio_cache.dat", null);
		}
	}
}
