/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle, repeat and a seek bar. onStart
 * binds to AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop undoes all of it; on connection the activity and the service agree on one playlist, and a
 * CacheSyncTask brings each track's cache flags into line with the files on disk. Expandable
 * playlists are loaded, expanded and saved by Audio580109_PlaylistManager, which reports back
 * through broadcasts that replace the playlist. A track-info lookup runs from a progress dialog
 * into an info dialog, and the chosen shuffle and repeat modes are kept in shared preferences.
 */
package os.useful.nostalgia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the item and menu listener for its
 * own track list; setupList passes this activity three times to the TrackListAdapter constructor.
 */
public class Audio580109 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ItemMenuListener
{
// ------------------------------> CONSTANTS

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress shown while a lookup runs. Its
     * onPrepareDialog branch starts the lookup for pendingItem, and every exit path calls
     * removeDialog, so the next showDialog creates and prepares it afresh.
     */
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound assignment.
     */
    private final static int REQUEST_CODE_WRITE = 50;

// ------------------------------> STATIC FIELDS

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; hasAds asks it about the key "none" to decide whether this screen
     * shows ads.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

// --------------------------------> INSTANCE FIELDS

    private int controlsColor;
    /**
     * The last text handed to setTrackTitle, even when the title view was not found. Several
     * branches compare it with the no_track string to decide whether the shown title may be
     * replaced, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop unbinds. Nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, which keeps one
     * registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Non-null only between the cache connection and onStop. Callers that find it null start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop for every receiver registration, so
     * onCreate has to run before them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts on each cache-service connection, and onStop cancels it with interruption
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Package-private track-info state. The static runnables below and the track-info callbacks
     * write these fields directly, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is wanted or running. The progress dialog's prepare step
     * reads it, the finishing runnables clear it, and it is saved as a Parcelable so a lookup
     * survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The lookup task now running; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value; when they are equal, the info
     * dialog is shown with empty stream data and no StreamInfoTask is started. It is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable playlist. It decides whether
     * onCreate loads from the manager or builds the list directly, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are present;
     * onServiceConnected and setupList consume it, and onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item; start and stop of the refresh progress act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * start it once the item is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and onSaveInstanceState stores it so onCreate can avoid reloading an old playlist under
     * a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. When the bound service already holds the same playlist, this
     * field is replaced with the service's instance so both see one current index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheHandle;
    /**
     * Looked up again on every updateControls call and nulled in onStop, so a stale view is never
     * used after the screen stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle; onStop and playTrack null it to force a fresh lookup, and
     * updateControls treats null as permission to overwrite the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills in the default player type; it names the player in the
     * fallback share text.
     */
    int playerType = -1;
    /**
     * With pendingTrackIndex, records which sound assignment is waiting on a permission step: 1
     * ringtone, 2 notification and 3 alarm, the same numbers as the context-menu groups and
     * permission request codes. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The tint for play, pause, previous, next, time and title views and for an enabled shuffle or
     * repeat mode. Both colors start with the same value and are replaced by applyColors during
     * onCreate and on theme changes.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind
     * already requested, so onStart does not issue a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for context-menu entries and the share action; each is checked when the menu is built
     * and again when an entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blinker tick to alternate the visibility of the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument on the thread that builds the activity, so runnables posted
     * to it run on that same UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or setupList first sees both the service and the playlist consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connection it settles which playlist instance both
     * sides use and then performs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service, and the checks
            // below allow for that reference yielding null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service's state can be
            // read.
            updateControls();
            // If the service is already paused on this playlist, the time display resumes blinking
            // as it would after a Paused broadcast.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: the service's copy wins, so the activity and the adapter see
                    // the service's current index and state. The retry count is reset and
                    // auto-advance disabled for the adopted list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter =
                                (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so it is given this screen's
                    // list. A service holding a different, non-empty playlist is left alone, and
                    // isPlaylistActive then stays false for this screen.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic request. For
                // example, AutoPlayTrack 3 calls playTrack(3) and clears both flags, so track 0 is
                // not played as well.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Repaints shuffle and repeat icons from the stored modes after any playlist change
            // above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, prepares the cache file and starts a background
     * reconciliation of cache state against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is first pointed at the shared cache file and then asked to merge in and
            // delete this screen's own cache file. Only after both calls does the sync task start,
            // so it reads the merged entries.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio580109_cache.dat");
            // The activity reference is assigned before execute so doInBackground can read the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio580109.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Called for every tick of the blinker. Because blinkOn starts false, the first tick hides
        // the time and the next one shows it again; nothing happens if the time view has not been
        // found yet.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Moves the seek bar along while a track is playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The -1 still goes to setProgress,
                // which ProgressBar clamps into its range, and the label shows 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio580109.this.progressUpdater, 1000L);
            }
        }
    };

// ------------------------------> INTERNAL TYPES

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Assigned by cacheConnection before execute; all state is read through it rather than
         * through the enclosing instance.
         */
        Audio580109 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist list = activity.playlist;
            boolean somethingChanged = false;
            if (list != null && activity.cacheService != null)
            {
                // The download flag is read once per run, so a change in connectivity during a
                // pass is only seen by the next run.
                boolean queueNext = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // The service is bound, so get the currently playing item.
                    boolean currentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this screen's playlist is not the one the service plays,
                    // AudioItem.empty() is compared against instead, and every later use of
                    // sameTrack is also guarded by currentPlaylist.
                    AudioItem playingItem = currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) from onStop
                    // ends the pass after the item in progress.
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameTrack = item.matches(playingItem);
                        // Only tracks the cache service already knows are reconciled; unknown uris
                        // are skipped, though the play-state block below can still run for them.
                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved item loses its saved mark whenever fileExists is false. That
                            // value is false when the cache service is not bound, when the path is
                            // empty, or when the file is gone.
                            if (cacheItem.saved)
                            {
                                // Item is marked as "saved".
                                boolean fileExists = activity.fileExists(cacheItem.filePath);
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemSaved(uri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded track not yet marked saved becomes saved when its
                                // file exists, or falls back to NONE when it is missing. Both
                                // outcomes count as a change, so the list redraws.
                                boolean fileExists = activity.fileExists(cacheItem.filePath);
                                if (fileExists)
                                    activity.cacheService.setItemSaved(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                somethingChanged = true;
                            }

                            // Queued items go back to the cache service only while downloads are
                            // allowed and only for cacheable, non-live items; live streams stay
                            // queued.
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            if (queueNext && cacheStatus == CacheItem.CacheState.QUEUED)
                            {
                                // Hand queued tracks that are not live streams
                                // to the cache service again.
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING)
                                    && !(currentPlaylist && sameTrack))
                            {
                                // A PLAYING or STREAMING mark on any track other than the one the
                                // service is playing from this playlist is stale and becomes
                                // STOPPED.
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // The track now playing from this playlist gets its live state: STREAMING
                        // or PLAYING depending on isStreaming, or PAUSED. A stopped service leaves
                        // the mark unchanged.
                        if (currentPlaylist && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setItemStatus(uri,
                                        activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                somethingChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // The service is NOT bound.
                    int numItems = activity.playlist.size();
                    // Without the audio service only the saved and downloaded reconciliation runs,
                    // and play states are left as they are.
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved)
                            {
                                // Item is marked as "saved".
                                boolean fileExists = activity.fileExists(cacheItem.filePath);
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemSaved(uri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = activity.fileExists(cacheItem.filePath);
                                if (fileExists)
                                    activity.cacheService.setItemSaved(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }

            // False when there is no playlist or no cache service, or when no flag was touched.
            return somethingChanged;
        }

        @Override
        protected void onPostExecute(Boolean somethingChanged)
        {
            // Redraws only when the pass finished and changed something; a cancelled pass leaves
            // the list as it is.
            if (!isCancelled() && somethingChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup, because the task holds no resources of its own.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to local broadcasts from AudioService for state, position, now-playing text and
     * errors, and updates the controls and list to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            // Broadcasts about a playlist other than this screen's are ignored entirely, so
            // another screen's playback never changes these controls.
            if (!isPlaylistActive())
                return;
            if ("os.useful.nostalgia.broadcast.STATE_CHANGED".equals(event))
            {
                String stateStr =
                        intent.getStringExtra("os.useful.nostalgia.extra.STATE");
                // Enum.valueOf throws for a missing or unknown name, so the sender has to put a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // A new track is loading: the now-playing text is shown, the pause button
                    // replaces play, blinking stops and progress returns to 0:00 before the new
                    // duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Progress and buttons reset. The title is blanked unless it already shows the
                    // no_track text, in which case that text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updateControls re-reads duration and position from the service and starts
                    // the progress updater, since isPlaying is now true.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("os.useful.nostalgia.broadcast.POSITION_CHANGED".equals(event))
            {
                if (seekBar != null)
                {
                    // Defaults to 0 when the extra is absent, which moves the bar and label back
                    // to the start.
                    int seekPos = intent.getIntExtra(
                            "os.useful.nostalgia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
            }
            else if ("os.useful.nostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
            {
                String text = intent.getStringExtra(
                        "os.useful.nostalgia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, while the service is stopped
                // and the title shows something other than no_track, the new text is replaced by
                // an empty title; for example, "Song" arriving after a stop leaves the title
                // blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("os.useful.nostalgia.broadcast.ERROR".equals(event))
            {
                // TRACK_CHANGED has no branch and no effect. A null message leaves the title as it
                // is.
                String errMsg = intent.getStringExtra(
                        "os.useful.nostalgia.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist-manager results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the refresh progress.
     * PLAYLIST_SAVED is registered but has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old list; it is also true when the service has no playlist at
                // all.
                boolean playingRightNow = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Attempt to restore repeat mode and shuffle mode from saved
                // preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap and then stamped onto the
                // loaded list, so a loaded file cannot override the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio580109_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and screen untouched.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the new playlist.
                    updateAudioService(playlist);
                    // Installs or refreshes the adapter, restores the scroll position and may
                    // start a waiting auto-play.
                    setupList();
                    updateModeIcons();
                    // A playlist loaded from file is saved back. The expanded branch below skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playingRightNow)
                    {
                        // If the service was playing this list, or had none, it is handed the new
                        // instance and its retry count is reset.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Restarts the paused-time blink when the service is paused on the now-active
                    // playlist.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event))
            {
                // When the manager reports that no playlist could be loaded, the list is rebuilt
                // by expansion, which also starts the refresh progress.
                expandPlaylist();
            }
            else if ("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event))
            {
                boolean playingRightNow = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Attempt to restore repeat mode and shuffle mode from saved
                // preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio580109_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set the new playlist.
                    updateAudioService(playlist);
                    setupList();
                    updateModeIcons();
                    if (playingRightNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist was returned, so the refresh spinner cannot be
                // left running after an expansion completes.
                stopRefreshProgress();
            }
            else if ("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.ERROR".equals(event))
            {
                String errorStr = intent.getStringExtra(
                        "os.useful.nostalgia.PlaylistManager.extra.STATUS");
                if (errorStr != null)
                {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING stops
                    // the refresh progress; other statuses leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        stopRefreshProgress();
                }
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It clears all lookup state
     * and removes the progress dialog, so the screen is not left with a spinner and nothing to
     * fetch.
     */
    static class ResetTrackInfoRunnable implements Runnable
    {
        private final Audio580109 parent;

        ResetTrackInfoRunnable(Audio580109 parent)
        {
            this.parent = parent;
        }

        public void run()
        {
            parent.trackInfoTask = null;
            parent.pendingItem = null;
            parent.showingTrackInfo = false;
            parent.removeDialog(DIALOG_GETTING_INFO);
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened. It shows the info dialog with only
     * the item's own title and description and empties the other fields.
     */
    static class ShowTrackInfoRunnable implements Runnable
    {
        private final Audio580109 parent;
        private final AudioItem item;

        ShowTrackInfoRunnable(Audio580109 parent, AudioItem item)
        {
            this.parent = parent;
            this.item = item;
        }

        public void run()
        {
            parent.removeDialog(DIALOG_GETTING_INFO);
            parent.trackInfoTask = null;
            parent.pendingItem = null;
            // A new dialog opens scrolled to the top; only a restored dialog keeps a saved offset.
            parent.trackInfoScrollY = 0;
            // Show the dialog box with what the item itself provides.
            parent.trackInfoTitle = item.title != null ? item.title : "";
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
            parent.trackInfoShoutcast = "";
            parent.trackInfoDescription = item.description != null ? item.description : "";
            parent.showingTrackInfo = true;
            parent.showDialog(DIALOG_TRACK_INFO);
        }
    }

// ------------------------------> PRIVATE STATIC METHODS

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; a read-only mount reports a different state and
        // gives false, so sounds are not set then.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

// ------------------------------> PUBLIC INSTANCE METHODS (Overrides)

    @Override
    protected final void onThemeColorsChanged(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls strip as it is, while the foreground is always
        // passed on to applyColors, where -1 means deriving colors from the theme.
        if (backgroundColor != -1)
        {
            this.controlsColor = backgroundColor;
            LinearLayout controlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.controlsColor);
        }
        this.applyColors(foregroundColor);
    }

    /**
     * The group id encodes the action and the item id encodes the track position, and
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share; an invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                // Track info is offered only when the row has an item; a null item just gets the
                // generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, a check repeated in setTrackAsSound.
            if (ringtoneMenuEnabled && hasCellularRadio())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
            {
                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions from the adapter are ignored; anything else starts playback at that
     * index.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0)
            return;
        playTrack(i);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio580109_activity_title);
    }

    @Override
    protected final boolean hasAds()
    {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs on return from the system write-settings screen. If writing is now allowed and a
     * request is pending, it resumes, so a pending type 2 for track 5 calls
     * checkPermissionAndSetSound(2, 5), which may still ask for storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the clicked control. Transport actions are sent to the service as
     * start intents built from its own action names.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play makes this screen's playlist the service's playlist and starts at its
                    // current index, or at index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    int playIndex =
                            playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", playIndex);
                    startIntent.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE",
                            PlayerNames.AUDIO);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent startIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // With an active playlist the service moves and plays. Otherwise only the local
                // current index steps back and the list redraws, without playback; with no
                // playlist a toast explains.
                if (isPlaylistActive())
                {
                    Intent startIntent =
                            new Intent(audioService.getPrevAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent startIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null)
                {
                    // Same pattern as previous; MANUAL tells the playlist the step came from the
                    // user.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu and the track adapter's menu: the group
     * picks the action and the item id is the track position. An id of -1 and unknown groups go to
     * super; each handled group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        int position = id;
        AudioItem audioItem;
        Intent intent;
        switch (groupId)
        {
            default:
                return super.onContextItemSelected(item);
            // Setting a sound needs the write-settings right first and then storage permission.
            // When settings cannot be written yet, requestWriteSettings sends the user to the
            // system screen and onActivityResult continues.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:
                // intent stays null on every failure path, so the user sees a single toast and no
                // share sheet opens.
                if (shareMenuEnabled)
                {
                    intent = null;
                    String text;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            text = describeTrack(shareItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        PlayerNames.getPlayerName(this, playerType));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Starts a lookup: the item becomes pending and the progress dialog's prepare step
            // launches the task that ends in the info dialog.
            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Download with auto-play. A PLAY intent for AudioService carries the index, playlist
            // id, manager prefix, title and a PendingIntent for reloading the playlist file, and
            // that whole intent is wrapped in a PendingIntent the cache service can fire once the
            // file is ready. Fresh request codes from IdGenerator keep the two PendingIntents from
            // matching existing ones.
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestId = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("os.useful.nostalgia.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE",
                                PlayerNames.AUDIO);
                        playIntent.putExtra("os.useful.nostalgia.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("os.useful.nostalgia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580109_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("os.useful.nostalgia.extra.TITLE", title);
                        Intent loadIntent = Audio580109_PlaylistManager.createLoadIntent(this,
                                "Audio580109_playlist.json");
                        playIntent.putExtra(
                                "os.useful.nostalgia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestId,
                                        playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as an explicit DOWNLOAD intent with the auto-play intent
                            // attached.
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(audioItem.uri,
                                        false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new Intent("os.useful.nostalgia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("os.useful.nostalgia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("os.useful.nostalgia.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, limited like group 11 to cacheable, non-live
            // items.
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("os.useful.nostalgia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("os.useful.nostalgia.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("os.useful.nostalgia.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem songFile = playlist.getItem(position);
                    if (songFile != null)
                    {
                        cacheService.cancelDownload(songFile.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause applies only when the chosen row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind. For the current track the service seeks to 0, and with the cache service
            // bound the cached size for that uri is set to 0 in either case; the list redraws only
            // if one of these happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean updateRequired = false;
                    if (isCurrent)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(
                                    playlist.getUri(position), 0);
                        }
                        updateRequired = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(
                                playlist.getUri(position), 0);
                        updateRequired = true;
                    }
                    if (updateRequired)
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, directly through a bound service or through an explicit
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(itemToDelete.uri);
                        }
                        else
                        {
                            intent = new Intent("os.useful.nostalgia.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("os.useful.nostalgia.extra.FROM_URI",
                                    itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Order matters: the broadcast manager is ready before onStart, the controls stub is inflated
     * before buttons are looked up, saved state is restored before the playlist decision reads
     * showingTrackInfo, and the list exists before setupList can run.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio580109_activity_title);
        // The stub is swapped for the music_controls layout. An inflated id of View.NO_ID makes
        // the inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (playerType == -1)
            playerType = PlayerNames.getDefaultPlayerType(this);
        boolean restoringTrackInfo;
        // A pending lookup counts as restoring track info even if the dialog itself was not
        // showing, which later stops the saved playlist from being reloaded with an age limit.
        if (savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The restored title is shown right away; later broadcasts or updateControls may
            // replace it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every creation; only an explicit track from the intent can trigger auto-play
        // from this point.
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver; otherwise the playlist is built here from the resource
        // arrays and shown at once.
        if (!Audio580109_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580109_track_types,
                    R.array.Audio580109_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The saved playlist may be up to a day old. When a track-info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The id and AUTOMATIC expand mode match those used by expandPlaylist, so both
                // paths describe the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio580109/playlist_0";
                builder.addTracks(this,
                        R.array.Audio580109_track_files,
                        R.array.Audio580109_track_titles,
                        R.array.Audio580109_track_descriptions,
                        R.array.Audio580109_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        else
        {
            // The manager is busy. A fresh start works out the expandable flags itself, a
            // recreation keeps the restored ones, and a running expansion shows progress now or as
            // soon as the menu exists.
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio580109_track_types, R.array.Audio580109_track_files);
            }
            if (Audio580109_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay =
                ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // -1 makes applyColors derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The framework calls this only the first time an id is shown or after removeDialog;
     * onPrepareDialog then runs on every showDialog. Both OK and cancel on the info dialog clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            // Cancelling while a task runs interrupts it and clears the pending
                            // item, so no late result reopens an info dialog; the progress dialog
                            // is removed so it is rebuilt next time.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled. Refresh stays only when the playlist is
     * expandable, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.setupOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and the service reference dropped, so a late callback finds no
        // task or pending item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise defers to super. The shuffle items change the
     * mode but report false, so super.onOptionsItemSelected still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share:
                // Get the URI and title of the current playing track.
                String text = "";
                // With a loaded track the share text is built from the service: "listening to"
                // plus the now-playing title when it is real text, plus the uri for remote items,
                // joined by a space; a remote item with no title shares only its uri.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described instead.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Last resort: a sentence naming the player, so the share text is never empty.
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            PlayerNames.getPlayerName(this, this.playerType));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground, so the next setupList
        // can scroll back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it refreshes the text and visibility of each
     * field; for the progress dialog it starts the lookup that matches the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // Nothing is filled unless the dialog is flagged as showing and its view
                    // exists.
                    if (showingTrackInfo && trackInfoView != null)
                    {
                        TextView titleTextView =
                                (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null)
                        {
                            // An empty or missing title shows the track_has_no_title string
                            // instead.
                            String title =
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            titleTextView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Show the views of a field only if it has text.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }
                        View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }
                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its text. It restores the offset saved in
                                    // onSaveInstanceState, or 0 for a new dialog.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(
                                                    0,
                                                    Audio580109.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                {
                    // Live streams not matching lastBadHtml get a StreamInfoTask, while a match is
                    // shown at once with empty stream info. Assets get an AssetInfoTask on an
                    // asset file descriptor, and other items a LocalInfoCallback on their uri;
                    // with no pending item a ResetTrackInfoRunnable is posted instead.
                    AudioItem item = pendingItem;
                    if (item != null)
                    {
                        if (item.type.isLiveStream())
                        {
                            if (isNewBadHtml(item.uri))
                            {
                                pendingItem = item;
                                Audio580109_ShoutcastCallback callback =
                                        new Audio580109_ShoutcastCallback(this, item);
                                StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                                trackInfoTask = shoutcastTask;
                                shoutcastTask.execute(item.uri);
                            }
                            else
                                showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            Audio580109_MediaInfoCallback callback =
                                    new Audio580109_MediaInfoCallback(this, item);
                            if (item.isAsset())
                            {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                                trackInfoTask = assetInfoTask;
                                try
                                {
                                    String audioUri = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // Asset uris are relative to the playlist's folder: folder
                                    // "music" and uri "a.mp3" open "music/a.mp3", while an empty
                                    // or null folder opens the uri as it stands.
                                    if (folder != null && !"".equals(folder))
                                        audioUri = folder + "/" + audioUri;
                                    AssetFileDescriptor afd = this.getAssets().openFd(audioUri);
                                    assetInfoTask.execute(afd);
                                }
                                catch (IOException exc)
                                {
                                    // If the asset cannot be opened, the lookup state is cleared
                                    // and the dialog is shown with the item's own title and
                                    // description only.
                                    exc.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null)
                                        handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                            else
                            {
                                LocalInfoCallback local =
                                        new LocalInfoCallback(callback);
                                trackInfoTask = local;
                                local.execute(item.uri);
                            }
                        }
                    }
                    else if (handler != null)
                        handler.post(new ResetTrackInfoRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem radioItem =
                        subMenu.findItem(getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem radioItem = subMenu.findItem(id);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types, because checkPermissionAndSetSound uses the type
     * as its request code. A denial or an empty result array sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Don't leave spurious parameters around.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are read again: an EXPANDED status expands once more, and a
        // SAVED status reloads the file with a max age of one day.
        if (playlistExpandable)
        {
            // Resets the ad loader for expandable playlists only; the status stored by the manager
            // then picks between a fresh expansion and a reload of the saved file.
            AdLoader.reset();
            PlaylistStatus expandStatus =
                    Audio580109_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (expandStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being retained across a configuration change before the
        // superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        // A pending lookup is stored so onCreate can reopen the progress dialog and restart the
        // lookup.
        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                this.trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services unless a bind is already pending or done, and registers the three
     * receivers only when unregistered, so repeated starts do not double-register. It finishes by
     * refreshing the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("os.useful.nostalgia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("os.useful.nostalgia.extra.PLAYER_TYPE", PlayerNames.AUDIO);
            // The bind intent names the START action and the player type; onServiceConnected fires
            // once the service is up.
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound turns true only in the connection callback, so the bind is skipped
        // only after a connection has been made.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("os.useful.nostalgia.broadcast.STATE_CHANGED");
            filter.addAction("os.useful.nostalgia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("os.useful.nostalgia.broadcast.POSITION_CHANGED");
            filter.addAction("os.useful.nostalgia.broadcast.TRACK_CHANGED");
            filter.addAction("os.useful.nostalgia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("os.useful.nostalgia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("os.useful.nostalgia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter(
                            "os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("os.useful.nostalgia.Audio580109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Only expandable playlists are saved, and only while the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio580109_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags reset together so the next onStart binds again; audioService itself
        // is kept until onDestroy.
        if (serviceBound)
        {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

// ------------------------------> PRIVATE INSTANCE METHODS

    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "os.useful.nostalgia.Audio580109.PlaylistManager.action.SAVE",
                null, this,
                Audio580109_PlaylistManager.class);
        saveIntent.putExtra("os.useful.nostalgia.PlaylistManager.extra.FILENAME",
                "Audio580109_playlist.json");
        Audio580109_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, rejecting one older than maxAge
     * milliseconds; onCreate passes 0 while restoring a track-info dialog. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent(
                "os.useful.nostalgia.Audio580109.PlaylistManager.action.LOAD",
                null, this, Audio580109_PlaylistManager.class);
        loadIntent.putExtra("os.useful.nostalgia.PlaylistManager.extra.FILENAME",
                "Audio580109_playlist.json");
        loadIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist that has the right id, modes and activity class,
     * then passes the resource array ids so the manager builds the tracks. SAVE_AFTER_EXPANDING
     * makes it save the result, and the spinner runs until PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent("os.useful.nostalgia.Audio580109.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(),
                        Audio580109_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio580109/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio580109_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580109_track_files);
        expandIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580109_track_titles);
        expandIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580109_track_descriptions);
        expandIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580109_track_types);
        expandIntent.putExtra("os.useful.nostalgia.PlaylistManager.extra.FILENAME",
                "Audio580109_playlist.json");
        expandIntent.putExtra(
                "os.useful.nostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Paired with stopRefreshProgress. When the refresh item does not exist yet, the request is
     * kept in startProgressWhenReady, and onCreateOptionsMenu applies it once the item is found.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start the progress once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears a deferred request too, so a menu created later does not start a spinner nobody will
     * stop.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings every control into line with the service. Without a service or an active playlist
     * everything resets to no_track; otherwise duration, position, title, buttons and the seek
     * listener come from the service.
     */
    protected void updateControls()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is set or no_track is shown, so a message such as an error
                    // stays visible.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    String text;
                    if (pos != -1)
                    {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.formatTime(pos);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1)
                        text = TimeFormatter.formatTime(duration);
                    else
                        text = "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progress chain while playing; progressUpdater
                        // stops posting when playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(
                                    SeekBar bar,
                                    int progress, boolean fromUser)
                            {
                                // Only user drags seek, and only on the active playlist; the time
                                // label follows the thumb in both cases.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlaylistActive())
                                        audioService.seekTo(progress);
                                    setCurrentTime(
                                            TimeFormatter.formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                            }
                        });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Needs the time view: without it the blinker keeps running, which matters because blinking
     * leaves the label invisible half the time.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Builds "Title (Album, Artist, Year)", skipping missing parts: title T with artist A and year
     * Y but no album gives "T (A, Y)". Remote items get the uri appended after a space, a track
     * with no title gives just its uri, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackInfo = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackInfo = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Show the track's album, artist, and/or year.
                    trackInfo = item.title + " (";
                    if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasArtist)
                            trackInfo += ", " + artist;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote())
                {
                    if (trackInfo.length() > 0)
                        trackInfo = trackInfo + " ";
                    trackInfo = trackInfo + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing by
     * back goes to the cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Fills the info fields from the item and, for a stream, from its metadata. With song title S
     * the title becomes the item title, two line separators and S, and the stream block lists
     * status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastInfo;
        // The comparison with ShoutcastInfo.empty() is by reference, not by content.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcastInfo =
                    getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup callbacks. The lookup state clears at once, while the dialog work is
     * posted to handler so it runs on the thread that created the activity whatever thread the
     * caller is on.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog and display the info dialog.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the icon and keeps its current drawable; any other mode resets the
     * drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleBtn =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shuffles this screen's playlist and, separately, the service's playlist unless it already
     * has the same order as the local one, so a shared instance is not shuffled twice. The mode is
     * written to preferences under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatBtn =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatBtn.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to this playlist and its icon, and stores it under
     * "REPEAT_MODE", where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows either play or pause. Playing counts only when the active playlist is this screen's,
     * so another screen's playback keeps the play button visible here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri never counts as new; otherwise any uri other than lastBadHtml does.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The stored path is resolved through the cache service before checking disk, so the answer is
     * false whenever that service is unbound.
     */
    private boolean fileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it shows a
     * rationale dialog or asks directly, using the sound type as the request code so
     * onRequestPermissionsResult can finish the job. If already granted, it maps type 1, 2 or 3 to
     * the RingtoneManager type, sets the sound and clears the pending request.
     */
    private void checkPermissionAndSetSound(int type, int trackIndex)
    {
        final String[] permissions =
                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                permissions[0]) != PackageManager.PERMISSION_GRANTED)
        {
            // Show a rationale if it is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
            {
                String permissionRequest =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType is read at click time; it still holds this
                            // call's type because it was just stored.
                            ActivityCompat.requestPermissions(Audio580109.this,
                                    permissions, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                showMessageDialog(permissionRequest,
                        handler, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }
        // Permission to write to the external storage was
        // already granted. Go ahead and set the sound.
        switch (type)
        {
        case 1:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ignores null or empty messages and reuses a single Toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a replacement playlist to the service while keeping the now-playing track selected. If
     * the service's list differs and is not the same playlist, it returns without changing
     * anything; otherwise it keeps the old index when it still points at the playing item, or
     * searches the new list by item and then by uri. In both callers this.playlist already is
     * newPlaylist.
     */
    private void updateAudioService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.sync();
                if (!oldPlaylist.matches(this.playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the index of the currently playing track.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // For example, if old index 4 no longer holds the item the service plays and
                    // that item is found at 7 in the new list, index 7 becomes current; an index
                    // not found stays -1 and is not applied.
                    if (currentIndex == -1 ||
                            !AudioItem.same(oldPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        // Look for the now playing item in the new playlist.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(nowPlaying.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Set the current player state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system screen for changing system
     * settings for this package; the answer returns through onActivityResult, and declining or
     * cancelling clears the request.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        // Ask the user to allow changing system settings.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String permissionRequest =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:os.useful.nostalgia"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        showMessageDialog(permissionRequest,
                handler,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String timeStr)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeStr);
    }

    /**
     * With -1 the active color comes from the toolbar theme's text color; if that attribute is
     * missing, the previous active color stays. The inactive color is derived from the theme and
     * the active color, or equals it when there is no theme, and the shuffle and repeat icons get
     * it here before updateModeIcons recolors them.
     */
    private void applyColors(int newColor)
    {
        if (newColor == -1)
        {
            int widgetTheme =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (widgetTheme != 0)
            {
                newColor = ThemeUtils.activeColor(
                        ThemeUtils.getThemeTextColor(this, widgetTheme));
                activeColor = newColor;
            }
        }
        else
            activeColor = newColor;
        this.inactiveColor = activeColor;
        int widgetTheme =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (widgetTheme != 0)
        {
            this.inactiveColor = ThemeUtils.inactiveColor(
                    ThemeUtils.getThemeTextColor(this, widgetTheme), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevSongBtn = (ImageView)findViewById(R.id.prev);
        if (prevSongBtn != null)
            prevSongBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextSongBtn = (ImageView)findViewById(R.id.next);
        if (nextSongBtn != null)
            nextSongBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    /**
     * Rejects in this order: no mounted external storage, no playlist, a bad index or missing
     * item, a live stream, and a ringtone on a device without a cellular radio. A valid request
     * goes to SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        // Return an error if external storage is not mounted.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Let the service copy the file and set it as the sound.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "os.useful.nostalgia.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                            "os.useful.nostalgia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra(
                            "os.useful.nostalgia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeStr);
    }

    /**
     * Sets the playlist index first, then reads the item from the adapter. With an item and a
     * service it starts playback by index. If the service is not bound yet it binds with the same
     * intent and leaves updateControls to the connection callback.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        TrackListAdapter adapter =
                (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            startIntent.putExtra("os.useful.nostalgia.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached title view lets updateControls replace the old title with the
            // new track's text.
            this.trackTitleView = null;
            // Bind to the service if it isn't bound yet.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String titleStr)
    {
        // statusText is updated even when no title view exists, so the checks that read it stay
        // accurate.
        this.statusText = titleStr;
        if (this.trackTitleView == null)
        {
            this.trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(titleStr);
    }

    /**
     * Accepts only the three RingtoneManager types that setTrackAsSound passes; anything else
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType)
    {
        int nameId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. When the service is present it performs any waiting auto-play, but only if the
     * service is stopped or paused on a different playlist, so playback of this list is never
     * interrupted.
     */
    private void setupList()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(
                    new TrackListAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_audio580109));
        }
        else
        {
            TrackListAdapter adapter =
                    (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                // Set the new playlist.
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // The explicit track is cleared even when playback is skipped. For example, track 2 is
            // ignored if the service is already paused on this same list.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                    return;
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Fetches the seek bar if needed, since a Stopped broadcast can arrive before updateControls
     * has found it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, unlike getPreferences used for
     * the scroll position, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "os.useful.nostalgia.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the fallback chain runs only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            // The load failed.
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            // The load failed.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name; a missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default for a missing "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to the top when nothing was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0. The playlist's state and
            // current index are written to the same preferences.
            int first =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null)
                    {
                        editor.putString(
                                "playerState",
                                this.playlist.state.name());
                        editor.putInt(
                                "currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The central gate for this screen: the service exists and is playing this very playlist.
     * Broadcast handling, seeking and the play and pause buttons all depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no per-app write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telMgr =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only a reported phone type of NONE
        // blocks ringtones.
        return telMgr == null ||
                telMgr.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }
}
