/*
 * Keeps a fixed list of AudioItems with a current index and a permutation order, and moves through
 * them by next and previous according to the repeat and shuffle modes. All changes to the index or
 * the order go through the shared LOCK. PlaylistBuilder collects items from resource or string
 * arrays, fetching and pull-parsing the RSS of podcast feeds, and then copies its fields into a
 * Playlist. PlaylistStore writes a Playlist with its order to a JSON file in app storage and reads
 * it back. Both helpers keep a volatile state, so another thread can cancel a running build or
 * load.
 */
package os.useful.nostalgia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. Positions (getItem, the list rows) never
 * change; shuffle only changes the order that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC expands podcast entries into their episodes while tracks are added; NONE keeps
     * them as entries.
     */
    public enum ExpandMode { AUTOMATIC, NONE }

    /**
     * MANUAL is a next or previous the user asked for; COMPLETED is a track that ended by itself.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Taken by every change of the index or order, so sync() waits for one in progress on another
     * thread and sees its result.
     */
    private static final Object LOCK = new Object();

    public String id;
    public String title;
    public String description;
    public String folder;
    /**
     * Index made current when the playlist is built or loaded; it is saved as given.
     */
    public int startIndex;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String activityClassName;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Never changed after construction; positions in this list are the item indices used
     * everywhere.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1: order[pos] is the item played at play position pos when
     * shuffleMode is SHUFFLE.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index out of range.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Starts as the identity order, so switching to SHUFFLE without calling shuffle() still
        // plays the list in order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * The empty block only takes and releases LOCK. It therefore returns after any next, previous,
     * shuffle or setCurrentIndex that holds the lock on another thread has finished, and that
     * change is then visible here.
     */
    public static void sync() {
        synchronized (LOCK) {
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with AudioItem.matches; when items repeat, the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        // A null uri finds nothing, even if a track's uri is null.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK stays on a track that ended by itself,
     * ALL_TRACKS wraps at the end, OFF stops there. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        synchronized (LOCK) {
            if (items.isEmpty())
                return false;
            // With no current track, next starts at play position 0 whatever the repeat mode.
            if (currentIndex == -1) {
                currentIndex = playOrder(0);
                return true;
            }
            // The result is true with currentIndex unchanged, so the same track plays again.
            if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
                return true;
            // Example: sequential, 3 items, current 2: pos 3 is past the end, so OFF returns false
            // and ALL_TRACKS goes to 0.
            int pos = playPosition(currentIndex) + 1;
            if (pos >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                pos = 0;
            }
            currentIndex = playOrder(pos);
            return true;
        }
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps at the start.
     */
    public boolean previous() {
        synchronized (LOCK) {
            if (items.isEmpty())
                return false;
            // With no current track, previous starts at play position 0. Example: current at
            // position 0 gives -1, which wraps to size-1 only under ALL_TRACKS.
            int pos = currentIndex == -1 ? 0 : playPosition(currentIndex) - 1;
            if (pos < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                pos = items.size() - 1;
            }
            currentIndex = playOrder(pos);
            return true;
        }
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        synchronized (LOCK) {
            Random random = new Random();
            // Fisher–Yates: each i swaps with a random j in 0..i, so every permutation is equally
            // likely.
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
            // Moves the current index to play position 0. Example in SHUFFLE mode: order [2,0,1]
            // with current 0 at position 1 becomes [0,2,1].
            if (currentIndex != -1) {
                int pos = playPosition(currentIndex);
                order[pos] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int playOrder(int pos) {
        // In SEQUENTIAL mode, play position and item index are the same, so order is ignored.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Reverse of playOrder: a linear scan in SHUFFLE mode, and -1 for an index not found in order,
     * such as -1.
     */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares only the order arrays, not the items or the modes.
        return other != null && Arrays.equals(order, other.order);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, through AudioItem.eq.
        return other != null && AudioItem.eq(id, other.id);
    }

    /**
     * The same playlist with the same tracks at the same positions, on the same current track.
     */
    public boolean matches(Object other) {
        // Items are compared with AudioItem.matches; order and the modes are ignored.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist)other))
            return false;
        Playlist playlist = (Playlist)other;
        if (playlist.size() != size() || playlist.currentIndex != currentIndex)
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(playlist.items.get(i)))
                return false;
        return true;
    }

    /**
     * True when any entry of the arrays is a podcast feed that addTracks would expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.Type.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.PODCAST)
                return true;
        return false;
    }

    /**
     * Collects tracks, expanding podcast feeds over HTTP on the calling thread, and builds the
     * playlist. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING before and between addTracks calls, RUNNING during one, BUILT after build, and
         * CANCELLED for good once cancel runs.
         */
        private enum State { PENDING, RUNNING, BUILT, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String folder;
        public int startIndex;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel from another thread is seen by the loops in addTracks and addFeed.
         */
        private volatile State state = State.PENDING;
        /**
         * The feed connection open right now, published so cancel can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;
        /**
         * Never reset, so one failed feed makes every later build return null.
         */
        private boolean failed;

        /**
         * Named after the context: its class for the id, its title (or the app's label) for the
         * title.
         */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), labelOf(context));
        }

        private static String labelOf(Context context) {
            // An activity's title comes first; other contexts, and an activity without a title,
            // use the application label.
            CharSequence label = context instanceof Activity ? ((Activity)context).getTitle() : null;
            if (label == null)
                label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            return label.toString();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // All four resource ids must exist; getStringArray throws Resources.NotFoundException
            // otherwise.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Entries are matched by position; a missing title, description or type is null (the
         * type then follows the uri). A feed that can not be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, addTracks adds nothing and leaves the state as it is.
            if (isCancelled())
                return this;
            state = State.RUNNING;
            // Cancel is checked before each entry, so a cancel stops the run after the entry in
            // progress.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // at keeps shorter titles, descriptions or types arrays from throwing: entry 3
                // with a two-element types array gets type null.
                AudioItem.Type type = AudioItem.Type.parse(at(types, i), files[i]);
                if (type == AudioItem.Type.PODCAST && expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        addFeed(files[i]);
                    }
                    catch (IOException | XmlPullParserException ex) {
                        // A feed that fails after cancel is not recorded as a failure, so build
                        // still returns the items gathered.
                        if (!isCancelled()) {
                            ex.printStackTrace();
                            failed = true;
                        }
                    }
                    catch (RuntimeException ex) {
                        // After cancel a runtime error is dropped; before it, the error is
                        // rethrown to the caller.
                        if (!isCancelled())
                            throw ex;
                    }
                } else
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
            }
            // The state goes back to PENDING only when no cancel came during the run, so a cancel
            // is not overwritten.
            if (!isCancelled())
                state = State.PENDING;
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * One REMOTE track per item with an enclosure, its album the channel's title.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection)new URL(feedUrl).openConnection();
            // The 15-second connect and read timeouts limit how long a stalled feed blocks the
            // calling thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Published before the request, so cancel can disconnect it while getResponseCode or a
            // read is blocked.
            connection = conn;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding the parser takes the encoding from the stream itself.
                parser.setInput(in, null);
                String channel = null;
                AudioItem episode = null;
                // The parse loop also checks for cancel, and stops between parser events.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Inside an item, title, description and enclosure go to the episode;
                        // outside, the first title seen becomes the channel title. Episodes parsed
                        // before that title get a null album.
                        if ("item".equals(tag))
                            episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        else if ("enclosure".equals(tag) && episode != null)
                            episode.uri = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag) && episode != null)
                            episode.title = parser.nextText();
                        else if ("title".equals(tag) && channel == null)
                            channel = parser.nextText();
                        else if ("description".equals(tag) && episode != null)
                            episode.description = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item without an enclosure url is dropped.
                        if (episode.uri != null) {
                            episode.album = channel;
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            }
            finally {
                // Cleared before disconnect, so a later cancel finds no connection to close.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Null when a feed failed. The index starts at startIndex.
         */
        public Playlist build() {
            // Failure is checked first: a failed builder gives null, while a cancelled one still
            // builds from the items gathered so far.
            if (failed)
                return null;
            // The items are copied, so later addTracks calls do not change a built playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.description = description;
            playlist.folder = folder;
            playlist.startIndex = startIndex;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandMode = expandMode;
            playlist.activityClassName = activityClassName;
            // An out-of-range startIndex leaves the current index at -1, while startIndex itself
            // is kept as given.
            playlist.setCurrentIndex(startIndex);
            if (!isCancelled())
                state = State.BUILT;
            return playlist;
        }

        /**
         * Stops a running addTracks, an open feed connection included.
         */
        public void cancel() {
            state = State.CANCELLED;
            // Read once into a local, because addFeed may set the field to null at any moment.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. state may be set to CANCELLED from
     * another thread to stop a load.
     */
    public static class PlaylistStore {

        public enum State { IDLE, READING, WRITING, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the read loop.
         */
        public volatile State state = State.IDLE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a load succeeds or the constructor receives a playlist; save requires it.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * Nothing was loaded.
         */
        public boolean isDefault() {
            return playlist == null;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Leaves the store default when cancelled.
         */
        public void load(Context context, String name) throws IOException {
            // A cancel set before load means no file is opened.
            if (isCancelled())
                return;
            state = State.READING;
            try {
                read(context, name);
            }
            finally {
                // Only READING goes back to IDLE, so a CANCELLED set during the read stays.
                if (state == State.READING)
                    state = State.IDLE;
            }
        }

        private void read(Context context, String name) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole file is buffered before parsing; a missing file throws
            // FileNotFoundException from openFileInput.
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked per 8 KiB block; returning here leaves playlist and
                    // timestamp untouched.
                    if (isCancelled())
                        return;
                    data.write(buffer, 0, n);
                }
            }
            try {
                // A missing required key, malformed JSON, or an unknown enum name
                // (IllegalArgumentException from valueOf) comes out as IOException below.
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(str(t, "uri"), str(t, "title"), str(t, "description"),
                        AudioItem.Type.valueOf(t.getString("type")));
                    item.album = str(t, "album");
                    item.artist = str(t, "artist");
                    item.year = str(t, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(str(json, "id"), str(json, "title"), items);
                loaded.description = str(json, "description");
                loaded.folder = str(json, "folder");
                loaded.startIndex = json.getInt("startIndex");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.activityClassName = str(json, "activityClassName");
                JSONArray order = json.getJSONArray("order");
                // Only as many entries as both arrays hold are copied; if the saved order is
                // shorter, the rest keeps the identity order.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++)
                    loaded.order[i] = order.getInt(i);
                // The current index restarts at startIndex; the track that was current at save
                // time is not stored.
                loaded.setCurrentIndex(loaded.startIndex);
                // Checked before anything is published, so a cancel during parsing leaves the
                // store default.
                if (isCancelled())
                    return;
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            }
            catch (JSONException | IllegalArgumentException ex) {
                throw new IOException("Bad playlist file " + name, ex);
            }
        }

        private static String str(JSONObject json, String key) throws JSONException {
            // A missing key or a JSON null gives null; JSONObject.put drops null values, so the
            // null fields from save come back as null here.
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Written to a temporary file that then replaces the old one, so a failed save leaves the
         * old file whole.
         */
        public void save(Context context, String name) throws IOException {
            // Throws rather than write a file when no playlist was loaded or given.
            if (playlist == null)
                throw new IOException("No playlist to save");
            state = State.WRITING;
            try {
                // The timestamp is set before writing and stays set even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("startIndex", playlist.startIndex);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("activityClassName", playlist.activityClassName);
                json.put("timestamp", timestamp);
                JSONArray order = new JSONArray();
                // The order is saved as it stands, so a shuffled order survives a reload.
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                File file = context.getFileStreamPath(name);
                File temp = context.getFileStreamPath(name + ".tmp");
                // openFileOutput takes a bare file name, hence temp.getName(); MODE_PRIVATE
                // truncates any stale temp file.
                try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // If the rename fails, the temp file and the old file stay in place and
                // IOException is thrown.
                if (!temp.renameTo(file))
                    throw new IOException("Can not write " + file);
            }
            catch (JSONException ex) {
                throw new IOException("Can not write playlist " + name, ex);
            }
            finally {
                // As in load, a cancel set during the write is not overwritten with IDLE.
                if (state == State.WRITING)
                    state = State.IDLE;
            }
        }
    }
}
