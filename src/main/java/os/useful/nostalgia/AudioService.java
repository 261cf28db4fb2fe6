/*
 * Drives one MediaPlayer per track: startTrack releases the old player, picks a source (asset,
 * downloaded cache file or the uri itself) and prepares asynchronously; onPrepared starts it, and
 * onCompletion and onError move on through the playlist or stop. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it. Callbacks from a player that has
 * been replaced are ignored by comparing against player. A PLAY for a playlist it does not hold is
 * deferred: the service sends the load intent and waits for a manager to hand the playlist back
 * through the static hooks, on the main thread.
 */
package os.useful.nostalgia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screen hands it with the device's MediaPlayer, takes the actions below as
 * start intents, and reports what it does by local broadcasts. It keeps playlist.state equal to its
 * own state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Stopped is the starting state and also the state after an error or the end of the list.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_START = "os.useful.nostalgia.audio.action.START";
	private static final String ACTION_PLAY = "os.useful.nostalgia.audio.action.PLAY";
	private static final String ACTION_PAUSE = "os.useful.nostalgia.audio.action.PAUSE";
	private static final String ACTION_STOP = "os.useful.nostalgia.audio.action.STOP";
	private static final String ACTION_PREV = "os.useful.nostalgia.audio.action.PREV";
	private static final String ACTION_NEXT = "os.useful.nostalgia.audio.action.NEXT";

	/**
	 * How often a failing track is tried again before the ERROR broadcast.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * The running instance, set by onCreate and cleared by onDestroy, so the playlist managers'
	 * static hooks can reach it.
	 */
	private static volatile AudioService instance;

	/**
	 * Retries of the current track so far; zeroed when a player prepares and when retries run out.
	 */
	public int retryCount;

	private LocalBroadcastManager localBroadcastManager;
	private Handler handler;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean autoPlay;
	/**
	 * Taken from each start intent that carries PLAYER_TYPE and echoed in every state broadcast;
	 * the service does nothing else with it.
	 */
	private int playerType;
	/**
	 * A PLAY for a playlist it did not hold: the id it waits for and the track to play then.
	 */
	private String pendingPlaylistId;
	/**
	 * Copied from TRACK_INDEX, so it may be -1; it is set as the loaded playlist's current index
	 * as it is.
	 */
	private int pendingIndex = -1;

	/**
	 * Called by a playlist manager, on its worker thread, with each playlist it loaded. The
	 * playlist an auto-play PLAY waits for is handed over on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// instance is read once, so a concurrent onDestroy cannot null it between the check and
		// the post.
		final AudioService service = instance;
		if ( service!=null && playlist!=null ) {
			// Posted to the main looper, so the handover runs on the same thread as onStartCommand
			// and the player callbacks.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoadedPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, with the playlist it expanded, before it
	 * saves the expansion. It is handed over as a loaded one is.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = instance;
		if ( service!=null && playlist!=null ) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoadedPlaylist(playlist);
				}
			});
		}
	}

	private void playLoadedPlaylist(Playlist loaded) {
		// Only the awaited playlist is taken, and only once: clearing pendingPlaylistId makes a
		// later load or expansion of that id do nothing, and turning auto-play off drops the
		// handover.
		if ( autoPlay && pendingPlaylistId!=null && pendingPlaylistId.equals(loaded.id) ) {
			pendingPlaylistId = null;
			// The index is set before setPlaylist so its auto-play starts that track; an index
			// isValidIndex rejects leaves the playlist loaded, silent, with auto-play still on.
			loaded.setCurrentIndex(pendingIndex);
			setPlaylist(loaded);
		}
	}

	/**
	 * These let callers build start intents without the private constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}
	public String getPauseAction() {
		return ACTION_PAUSE;
	}
	public String getStopAction() {
		return ACTION_STOP;
	}
	public String getPrevAction() {
		return ACTION_PREV;
	}
	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}
	public boolean isPlaying() {
		return state==PlaybackState.Playing;
	}
	public boolean isPaused() {
		return state==PlaybackState.Paused;
	}
	public boolean isStopped() {
		return state==PlaybackState.Stopped;
	}
	/**
	 * True when the track comes from its URL rather than from the assets or a file.
	 */
	public boolean isStreaming() {
		return streaming;
	}
	public boolean hasTrack() {
		// A track kept after a stop does not count.
		return currentItem!=null && state!=PlaybackState.Stopped;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Another playlist (by id) stops what is playing; the same playlist in a new object goes on
	 * playing. With auto-play on, the playlist starts at its current index, and auto-play is used
	 * up.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if ( playlist!=null && state!=PlaybackState.Stopped && !playlist.isSamePlaylist(newPlaylist) )
			stopPlayback();
		playlist = newPlaylist;
		if ( playlist!=null ) {
			// The new object takes the service's state at once, since later changes reach it only
			// through setState.
			playlist.state = state;
			if ( autoPlay && playlist.isValidIndex(playlist.getCurrentIndex()) ) {
				autoPlay = false;
				startTrack(playlist.getCurrentIndex());
			}
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The track the player holds (kept after a stop), or null before the first one.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * -1 unless a prepared track is playing or paused.
	 */
	public int getCurrentPosition() {
		// MediaPlayer is asked only once prepared; while Preparing, Stopped or without a player
		// the answer is -1.
		if ( player!=null && (state==PlaybackState.Playing || state==PlaybackState.Paused) )
			return player.getCurrentPosition();
		return -1;
	}
	public int getDuration() {
		if ( player!=null && (state==PlaybackState.Playing || state==PlaybackState.Paused) )
			return player.getDuration();
		return -1;
	}

	public void seekTo(int position) {
		if ( player!=null && (state==PlaybackState.Playing || state==PlaybackState.Paused) ) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back after the seek.
			broadcastPosition(position);
		}
	}

	/**
	 * The current track's title, or its uri when it has none; empty without a track.
	 */
	public String getNowPlayingText() {
		if ( currentItem==null )
			return "";
		// An empty title falls back to the uri.
		if ( currentItem.title!=null && currentItem.title.length()>0 )
			return currentItem.title;
		return currentItem.uri!=null ? currentItem.uri : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the setting is dropped.
		if ( playlist!=null )
			playlist.repeatMode = repeatMode;
	}
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist!=null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// On the main looper, since the static hooks are called from worker threads.
		handler = new Handler(Looper.getMainLooper());
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so hooks arriving during teardown post nothing.
		instance = null;
		if ( state!=PlaybackState.Stopped )
			stopPlayback();
		super.onDestroy();
	}

	/**
	 * PLAY plays TRACK_INDEX (the playlist's current index without it) and resumes a paused
	 * track. A PLAY for a PLAYLIST_ID it does not hold sends PLAYLIST_LOAD_INTENT and waits for
	 * that playlist from onPlaylistLoaded (or onPlaylistExpanded when no file held it).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// No null check is needed for the intent: with START_NOT_STICKY the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		// Defaults to the last value, so an intent without the extra keeps the player type.
		playerType = intent.getIntExtra("os.useful.nostalgia.extra.PLAYER_TYPE", playerType);
		// START only brings the service up and records the player type.
		if ( ACTION_START.equals(action) ) {
		} else if ( ACTION_PLAY.equals(action) ) {
			int index = intent.getIntExtra("os.useful.nostalgia.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("os.useful.nostalgia.extra.PLAYLIST_ID");
			// A new or first playlist id without a load intent is ignored.
			if ( playlistId!=null && (playlist==null || !playlistId.equals(playlist.id)) ) {
				PendingIntent loadIntent = intent.getParcelableExtra("os.useful.nostalgia.extra.PLAYLIST_LOAD_INTENT");
				if ( loadIntent!=null ) {
					// The request is recorded before sending, since the playlist comes back
					// through the hooks.
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					autoPlay = true;
					try {
						// A load intent that was cancelled is ignored, leaving the request pending
						// with auto-play on.
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {}
				}
			} else if ( playlist!=null ) {
				// Without PLAYLIST_ID, or with the held one, TRACK_INDEX or else the current index
				// is played in the held playlist.
				play(index!=-1 ? index : playlist.getCurrentIndex());
			}
		} else if ( ACTION_PAUSE.equals(action) ) {
			// Pause in any other state does nothing.
			if ( state==PlaybackState.Playing ) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if ( ACTION_STOP.equals(action) ) {
			stopPlayback();
			// The service ends itself; onDestroy then finds it stopped.
			stopSelf();
		} else if ( ACTION_PREV.equals(action) ) {
			// previous and next move the playlist's index, and startTrack then restarts from the
			// beginning even if that track was playing.
			if ( playlist!=null && playlist.previous() )
				startTrack(playlist.getCurrentIndex());
		} else if ( ACTION_NEXT.equals(action) ) {
			if ( playlist!=null && playlist.next(Playlist.AdvanceReason.MANUAL) )
				startTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * The track already in the player resumes if paused and goes on otherwise; any other starts.
	 */
	private void play(int index) {
		// A null item from getItem does nothing.
		AudioItem item = playlist.getItem(index);
		if ( item==null )
			return;
		// Compared by uri, type and title, so an equal item from a reloaded playlist goes on
		// without a restart.
		if ( state!=PlaybackState.Stopped && AudioItem.same(item, currentItem) ) {
			playlist.setCurrentIndex(index);
			// Playing or Preparing need nothing more; only the index is updated.
			if ( state==PlaybackState.Paused ) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	/**
	 * Loads the track at index into a new player and prepares it; onPrepared starts it.
	 */
	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if ( item==null )
			return;
		// releasePlayer nulls player before the new one is assigned, so the old player's callbacks
		// fail the mp!=player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// Reference comparison: the same object started again, as on a retry, sends no
		// TRACK_CHANGED.
		if ( item!=currentItem )
			localBroadcastManager.sendBroadcast(newBroadcast("os.useful.nostalgia.broadcast.TRACK_CHANGED"));
		currentItem = item;
		// True only when the uri itself is played and is http(s).
		streaming = false;
		Intent text = newBroadcast("os.useful.nostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("os.useful.nostalgia.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		localBroadcastManager.sendBroadcast(text);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if ( item.isAsset() ) {
				String path = item.uri;
				// Example: folder "rock" and uri "a.mp3" open "rock/a.mp3".
				if ( playlist.folder!=null && playlist.folder.length()>0 )
					path = playlist.folder + "/" + path;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Closed once its offset and length are handed to the player.
				afd.close();
			} else {
				// Live streams always play from the uri; other items prefer a downloaded copy.
				String path = item.type.isLiveStream() ? null : getDownloadedPath(item.uri);
				if ( path!=null ) {
					player.setDataSource(path);
				} else {
					player.setDataSource(item.uri);
					streaming = item.isRemote();
				}
			}
			// Preparing is broadcast before prepareAsync, so listeners see it before onPrepared's
			// Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A setup failure takes the same retry path as a player error; player is already the
			// new one, so onError does not ignore it.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The downloaded file of uri, when the download cache holds one that exists.
	 */
	private static String getDownloadedPath(String uri) {
		// Only the map registered as audio_cache.dat is consulted; while it is not loaded the
		// track plays from its uri.
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		// containsKey rules out entries without a path, and the exists check rules out deleted
		// files.
		if ( map!=null && map.containsKey(uri) && new File(map.getPath(uri)).exists() )
			return map.getPath(uri);
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that was replaced are ignored.
		if ( mp!=player )
			return;
		retryCount = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A track that ended moves on by the playlist's repeat and shuffle rules, or stops at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if ( mp!=player )
			return;
		if ( playlist.next(Playlist.AdvanceReason.COMPLETED) ) {
			startTrack(playlist.getCurrentIndex());
		} else {
			// At the end of the list the service stops itself.
			stopPlayback();
			stopSelf();
		}
	}

	/**
	 * The track is tried again up to MAX_RETRIES times, then playback stops with an ERROR.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if ( mp!=player )
			return true;
		releasePlayer();
		// Example: a track that always fails is started four times in all, the first try and three
		// retries, then ERROR is sent.
		if ( retryCount<MAX_RETRIES ) {
			retryCount++;
			startTrack(playlist.getCurrentIndex());
		} else {
			// Zeroed so the next track starts with a full set of retries.
			retryCount = 0;
			setState(PlaybackState.Stopped);
			Intent error = newBroadcast("os.useful.nostalgia.broadcast.ERROR");
			error.putExtra("os.useful.nostalgia.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
			localBroadcastManager.sendBroadcast(error);
			stopSelf();
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	private void stopPlayback() {
		releasePlayer();
		// Stopped is broadcast even when already stopped, such as for a STOP in the Stopped state.
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if ( player!=null ) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist mirrors the state so whoever holds it can read it without the service.
		if ( playlist!=null )
			playlist.state = newState;
		Intent intent = newBroadcast("os.useful.nostalgia.broadcast.STATE_CHANGED");
		intent.putExtra("os.useful.nostalgia.extra.STATE", newState.name());
		intent.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE", playerType);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("os.useful.nostalgia.broadcast.POSITION_CHANGED");
		intent.putExtra("os.useful.nostalgia.extra.SEEK_POSITION", position);
		localBroadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Intent filters match only when they list every category of the intent, so receivers must
		// include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
