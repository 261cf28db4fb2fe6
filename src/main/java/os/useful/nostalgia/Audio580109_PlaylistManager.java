/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A cancel request
 * is handled in onStartCommand on the main thread, so it can flag the running loader or expander
 * before the queue reaches it. Every state change goes through setStatus, which stores it both in
 * a volatile field and in private SharedPreferences, where the static readStatus helpers let other
 * components check progress. Loaded or expanded playlists become the static current playlist,
 * which a later expand or save reads.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580109_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances in the process; set just before a loaded or expanded broadcast so
     * that receivers can read it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Most recent builder and store, kept in fields so that cancel and onDestroy on the main
     * thread can reach work running on the worker thread; volatile makes those writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;

    private LocalBroadcastManager broadcaster;

    public Audio580109_PlaylistManager() {
        super("Audio580109_PlaylistManager");
    }

    /**
     * Prefix shared by all action and broadcast strings below.
     */
    public static String getActionPrefix() {
        return "os.useful.nostalgia.Audio580109.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished read or write on shutdown, except while status is SAVING, so a
        // save under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // earlier work is still running; super still queues the cancel intent, but onHandleIntent
        // has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; a value of 0 or less turns off the
                // age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancellation wins over a result. A playlist loaded before the cancel has
                    // already reached AudioService inside loadPlaylist; only the broadcast and the
                    // current playlist update are skipped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(fileName, playlist);
                    else {
                        // Reached for a stale, missing, default or failed file; the status extra
                        // tells receivers which, for example STALE or NOT_FOUND, or LOADING when
                        // the store held only defaults.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Ids of the string-array resources read below; each defaults to 0 when the
                    // extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, leaving savePlaylist to reject it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder copies the id, title, start index, modes and
                            // description from the current playlist, so only the tracks come from
                            // resources.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.startIndex = playlist.startIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.description = playlist.description;
                                expander.shuffleMode = playlist.shuffleMode;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrived during addTracks or build
                    // discards the result even when expanded is non-null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, listeners and the current playlist get the expanded one.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // Saving follows the expanded broadcast, so listeners see the new playlist
                        // before the status moves to SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent is handled, which may be a playlist
                // loaded or expanded by an earlier queued intent.
                savePlaylist(getCurrentPlaylist(), fileName);
            }
        }
    }

    /**
     * The field serves broadcasts from this instance, and the preference copy lets readStatus in
     * other components see the state.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("os.useful.nostalgia.Audio580109.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current when this returns,
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check, so any saved playlist that is not default is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio580109_PlaylistManager.class);
        intent.putExtra(Audio580109_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio580109_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Age is measured from before the load starts. A stored timestamp in the future
                // gives a negative age and counts as stale, as does one older than maxAgeMillis:
                // saved 25 hours ago with a one-day limit is STALE and returns null.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or default store leaves playlist null and the status at LOADING.
                if (!loader.isCancelled() && !loader.isDefault()) {
                    long loaderAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // get this one.
            setCurrentPlaylist(playlist);
            loaded.putExtra(EXTRA_FILENAME, fileName);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expanded);
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy targets this write;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returns early, so the error lines below run only for bad input or a failed
                    // write.
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back to
     * the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("os.useful.nostalgia.Audio580109.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Carries the status at send time so receivers can tell which failure occurred; the filename
     * and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            error.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Action and broadcast names use the action prefix while extras use a different one; senders
     * and receivers must use these exact strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "os.useful.nostalgia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "os.useful.nostalgia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "os.useful.nostalgia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "os.useful.nostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "os.useful.nostalgia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "os.useful.nostalgia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "os.useful.nostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "os.useful.nostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "os.useful.nostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";
}
