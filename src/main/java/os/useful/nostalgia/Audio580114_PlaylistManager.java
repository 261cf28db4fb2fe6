/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. A LOAD reads a stored playlist and makes it the shared static
 * current playlist. EXPAND builds a larger playlist from string-array resources on top of that
 * current one and then replaces it. SAVE writes the current one back out. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so static helpers can query progress
 * from other components. A CANCEL is caught in onStartCommand on the main thread, where it flags
 * the running store or builder as cancelled before the worker sees the queued intent.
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

/**
 * An IntentService. IntentService is a base class for {@link android.app.Service}s that handle asynchronous
 * requests (expressed as {@link Intent}s) on demand.  Clients send requests
 * through {@link android.content.Context#startService(Intent)} calls; the
 * service is started as needed, handles each Intent in turn using a worker
 * thread, and stops itself when it runs out of work.
 */
public class Audio580114_PlaylistManager extends IntentService
{
    /**
     * ACTION_PREFIX without its trailing dot also names the SharedPreferences file holding the
     * status, in both readStatus and saveStatus.
     */
    private final static String ACTION_PREFIX = "os.useful.nostalgia.Audio580114.PlaylistManager.";
    private final static String EXTRA_PREFIX = "os.useful.nostalgia.PlaylistManager.extra.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Broadcast action for successfully loaded playlist */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast action for successfully expanded playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action for successfully saved playlist */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast action for failed load operation */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action for failed loading expansion or saving operation */
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts; FILENAME and
     * PLAYLIST_ID appear in both directions.
     */
    public final static String FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String STATUS = EXTRA_PREFIX + "STATUS";
    public final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When true on an EXPAND request with a non-empty FILENAME, the expanded playlist is saved to
     * that file right after expanding.
     */
    public final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance. It is set by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it affects every later request
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so the broadcast helpers rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio580114_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio580114_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting any file age; a LOAD intent
     * without the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent( final Context context, final String filename )
    {
        final Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio580114_PlaylistManager.class );
        loadIntent.putExtra( FILENAME, filename );
        loadIntent.putExtra( MAX_AGE_MILLISECS, 0L );
        return loadIntent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist only when the store read succeeds, is neither cancelled nor the
     * default, and passes the age test. Every other path returns null. STALE, NOT_FOUND and
     * ERROR_LOADING are recorded here, but a default or cancelled store leaves the status the
     * caller set, LOADING.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
    {
        Playlist playlist = null;

        PlaylistStatus errStatus = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can mark this store
        // cancelled while load runs.
        playlistIo = new Playlist.PlaylistStore();

        if( playlistIo != null )
        {
            try
            {
                // Taken before the read, so the time spent loading never counts toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistIo.load( this, filename );
                if( !playlistIo.isCancelled() && !playlistIo.isDefault() )
                {
                    final long age = now - playlistIo.timestamp;
                    // A maxAge of zero or less accepts any age. Otherwise, with maxAge 86400000
                    // (24 h) and a file modified 25 h earlier, age is 90000000, so the result is
                    // STALE, null is returned and BROADCAST_PLAYLIST_NOT_LOADED carries STALE. A
                    // lastModified in the future gives a negative age, which is also STALE.
                    if( maxAgeMillisecs <= 0L || ( age >= 0L && age <= maxAgeMillisecs ) )
                    {
                        playlist = playlistIo.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService is told about the playlist here, on the worker thread,
                        // before onHandleIntent checks cancellation and broadcasts.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch( IOException e )
            {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Written once after the try block, so only one error status is stored whichever
            // exception was caught.
            if( errStatus != null )
            {
                setStatus( errStatus );
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN if none was ever written.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus( final ContextWrapper cw )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            cw.getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length()-1 ), Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    private void broadcastPlaylistSaved( final String playlistFilename )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( FILENAME, playlistFilename );
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Puts the current status field into the STATUS extra, so callers call setStatus before this
     * to report the right cause. Null filename or id are simply left out.
     */
    private void broadcastError( final String playlistFilename, final String playlistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( STATUS, status.name() );
        if( playlistFilename != null )
        {
            broadcastIntent.putExtra( FILENAME, playlistFilename );
        }
        if( playlistId != null )
        {
            broadcastIntent.putExtra( PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus from another component
     * sees the new value.
     */
    private void saveStatus( final String key, final PlaylistStatus value )
    {
        final SharedPreferences prefs =
            getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length()-1 ), Context.MODE_PRIVATE );
        if( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( key, value.name() );
                editor.commit();
            }
        }
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast if the store's save throws IOException.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // Kept in the field like in loadPlaylist; onDestroy skips cancelling it while the status
        // is SAVING.
        playlistIo = new Playlist.PlaylistStore( playlist );
        if( playlistIo == null )
        {
            return;
        }
        try
        {
            playlistIo.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Single point for status changes, keeping the field and the persisted copy in step.
     */
    private void setStatus( final PlaylistStatus status )
    {
        this.status = status;
        saveStatus( "STATUS", status );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three queries read the persisted status, not an in-memory field, so any component with
     * a ContextWrapper can call them without a service instance.
     */
    static boolean isExpanding( final ContextWrapper cw )
    {
        final PlaylistStatus status = readStatus( cw );
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper cw )
    {
        final PlaylistStatus status = readStatus( cw );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( final ContextWrapper cw )
    {
        final PlaylistStatus status = readStatus( cw );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A store that is reading or writing is marked cancelled unless a save is in progress. The
        // builder is cancelled in every case if it is pending or running.
        if( status != PlaylistStatus.SAVING )
        {
            if( playlistIo != null && ( playlistIo.isReading() || playlistIo.isWriting() ) )
            {
                playlistIo.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if(  expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( intent == null )
        {
            return;
        }

        final String action = intent.getAction();
        // Only one action is handled per intent; IntentService delivers intents one at a time on
        // the worker thread.
        if( ACTION_LOAD.equals( action ) )
        {
            // Set before validation, so isLoadingOrExpanding is already true while the filename is
            // checked.
            setStatus( PlaylistStatus.LOADING );

            final String filename = intent.getStringExtra( FILENAME );
            final long maxAge = intent.getLongExtra( MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
            if( filename == null || "".equals( filename ) )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }

            final Playlist playlist = loadPlaylist( filename, maxAge );

            // Any cancellation discards the loaded result before it becomes current. The store,
            // the service flag and the builder left by an earlier EXPAND are all checked.
            if( cancelled || ( playlistIo != null && playlistIo.isCancelled() ) ||
                ( expander != null && expander.isCancelled() ) )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            if( playlist != null )
            {
                // Broadcast playlist status back to origin
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                // Made current before broadcasting, so a receiver that reacts by sending EXPAND or
                // SAVE finds it.
                currentPlaylist = playlist;

                broadcastIntent.putExtra( FILENAME, filename );
                broadcastIntent.putExtra( PLAYLIST_ID, currentPlaylist.id );
                broadcastManager.sendBroadcast( broadcastIntent );
            }
            else
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // STATUS here is STALE, NOT_FOUND or ERROR_LOADING. For a default playlist it is
                // still LOADING, since loadPlaylist left it unchanged.
                broadcastIntent.putExtra( STATUS, status.name() );
                broadcastIntent.putExtra( FILENAME, filename );
                broadcastManager.sendBroadcast( broadcastIntent );
            }
        }
        else if( ACTION_EXPAND.equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );

            Playlist expandedPlaylist = null;
            // Captured once, so a concurrent setCurrentPlaylist does not change which playlist
            // this expansion builds on.
            final Playlist loadingPlaylist = currentPlaylist;
            if( loadingPlaylist == null )
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            // Each id must name a string-array resource. A missing extra gives 0, and
            // getStringArray throws Resources.NotFoundException for an id it cannot resolve.
            final int filesResId = intent.getIntExtra( FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );
            final String filename = intent.getStringExtra( FILENAME );

            // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING true it
            // reaches savePlaylist, which records ERROR_SAVING.
            final boolean expandAndSave = !"".equals( filename ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false );

            String loadingPlaylistId = loadingPlaylist.id;
            if( cancelled )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, loadingPlaylistId );
            }
            else
            {
                Resources resources;
                if( loadingPlaylist != null && ( resources = getResources() ) != null )
                {
                    // The expanded playlist keeps the loaded playlist's id and title.
                    expander = new Playlist.PlaylistBuilder( loadingPlaylist.id, loadingPlaylist.title );

                    if( expander != null )
                    {
                        final String[] files = resources.getStringArray( filesResId );
                        final String[] titles = resources.getStringArray( titlesResId );
                        final String[] descriptions = resources.getStringArray( descriptionsResId );
                        final String[] trackTypes = resources.getStringArray( trackTypesResId );

                        // Folder and description are copied from the loaded playlist alongside the
                        // id and title passed to the builder.
                        expander.folder = loadingPlaylist.folder;
                        expander.description = loadingPlaylist.description;
                        expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                    }
                }
            }

            // A builder cancelled during build wins even when build returned a playlist, so the
            // result is dropped and the current playlist stays unchanged.
            if( expander != null && expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, loadingPlaylistId );
            }
            else if( expandedPlaylist != null )
            {
                setStatus( PlaylistStatus.EXPANDED );

                // AudioService receives the expanded playlist, not the one it was built from.
                AudioService.onPlaylistExpanded( expandedPlaylist );

                // Broadcast playlist status back to origin
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                // Replaces the loaded playlist, so a following SAVE writes the expanded version.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra( PLAYLIST_ID, currentPlaylist.id );
                broadcastManager.sendBroadcast( broadcastIntent );

                if( expandAndSave )
                {
                    // Runs on the same worker thread after BROADCAST_PLAYLIST_EXPANDED, so status
                    // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist( expandedPlaylist, filename );
                }
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, loadingPlaylistId );
            }
        }
        else if( ACTION_SAVE.equals( action ) )
        {
            // savePlaylist sets SAVING again after its own checks; setting it here first lets
            // isSavingOrExpanding report true from the moment the request is taken.
            setStatus( PlaylistStatus.SAVING );

            final String filename = intent.getStringExtra( FILENAME );
            // With no current playlist, for example before any LOAD, this records ERROR_SAVING and
            // broadcasts an error.
            savePlaylist( currentPlaylist, filename );
        }
        else if( ACTION_CANCEL.equals( action ) )
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the store or
     * builder of a request that is already running. The intent is still passed to super, and
     * onHandleIntent later ignores it. stopSelf leads to onDestroy, which cancels again under its
     * own rules.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if( playlistIo != null )
            {
                playlistIo.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if( expander != null )
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
