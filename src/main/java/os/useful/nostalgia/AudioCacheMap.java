/*
 * Keeps every entry in one insertion-ordered LinkedHashMap guarded by the map's own monitor, and
 * calls listeners only after that lock is released. New entries come in only through getOrCreate,
 * where the size limit and file deletion happen; load bypasses it. save and load use the same JSON
 * shape through AtomicFile.
 */
package os.useful.nostalgia;

import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps an original uri (the key) to its CacheItem, oldest first. It holds at most size entries:
 * a new entry past that drops the oldest, whose file is deleted and reported to fileListener.
 * State changes go to statusListener. Its file is plain JSON. All methods may be called from any
 * thread.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String original, String path, boolean success);
	}

	/**
	 * With size 0, every new key first drops all older entries, so EMPTY holds at most the last
	 * entry created in it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * volatile so a listener set on one thread is seen by callbacks on another without taking the
	 * lock.
	 */
	public volatile FileDeleteListener fileListener;
	public volatile StatusListener statusListener;

	/**
	 * A size of zero or less leaves only the newest entry after each insert, since the eviction
	 * loop empties the map first.
	 */
	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int size, FileDeleteListener fileListener) {
		this.size = size;
		this.fileListener = fileListener;
	}

	/**
	 * True when key has an entry with a file path.
	 */
	public synchronized boolean containsKey(String key) {
		CacheItem item = items.get(key);
		// An entry with an empty filePath, such as one made only by setStatus or setSaved, counts
		// as not cached.
		return item!=null && item.filePath.length()>0;
	}

	/**
	 * True when key has an entry, with or without a file.
	 */
	public synchronized boolean containsOriginal(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem get(String key) {
		CacheItem item = items.get(key);
		// Never null; a present key returns the live entry, not a copy, so changes to it change
		// the map.
		return ( item!=null ) ? item : CacheItem.empty();
	}

	/**
	 * The file path of key. A file path some entry holds gives itself back. "" otherwise.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if ( item!=null )
			return item.filePath;
		// Reverse lookup, linear in the number of entries: a key that is itself a stored path is
		// returned, so callers may pass a uri or a path.
		if ( key!=null && key.length()>0 ) {
			for ( CacheItem other : items.values() ) {
				if ( key.equals(other.filePath) )
					return key;
			}
		}
		return "";
	}

	public String getName(String key) {
		String path = getPath(key);
		// Example: "/files/audio_cache/1a_song.mp3" gives "1a_song.mp3"; a path without '/' comes
		// back whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getCacheDir() {
		// Reads NetworkUtils.appContext, which must be set before any cache path is built.
		return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache dir for key: the hash of the whole uri, then the last segment of its path
	 * with anything but letters, digits, '.', '-' and '_' turned into '_'.
	 */
	public String generateFileName(String key) {
		String name = key;
		int end = name.indexOf('?');
		if ( end>=0 )
			name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// Keeps the last 100 characters so the extension survives the cut.
		if ( name.length()>100 )
			name = name.substring(name.length() - 100);
		// The hash covers the whole key, query included, so uris differing only in their query get
		// different files.
		return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	public void put(String key, String path) {
		synchronized (this) {
			// A new key may evict and delete older entries' files before this one is stored.
			getOrCreate(key).filePath = path;
		}
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = getOrCreate(key);
			// An unchanged state returns early, so listeners hear only real changes.
			if ( item.state==status )
				return;
			item.state = status;
		}
		// The listener is read once into a local and called outside the lock, so a concurrent
		// clear cannot null it between check and call.
		StatusListener listener = statusListener;
		if ( listener!=null )
			listener.onStatusChanged(key, status);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return ( item!=null ) ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setSaved(String key, boolean saved) {
		getOrCreate(key).saved = saved;
	}

	public synchronized void setBytes(String key, int bytes) {
		getOrCreate(key).bytes = bytes;
	}

	public void setBytesAndStatus(String key, int bytes, CacheItem.CacheState status) {
		// The two updates take the lock separately, and only the status change notifies.
		setBytes(key, bytes);
		setStatus(key, status);
	}

	/**
	 * Takes in every entry of other: its state and size win, and its file too when it has one;
	 * an entry of other without a file keeps the file this map had for it.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// Other's entries are copied under its own lock and applied under this one, so the two
		// locks are never held at once and two maps merging into each other cannot block each
		// other.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for ( Map.Entry<String, CacheItem> entry : entries ) {
				CacheItem from = entry.getValue();
				// New keys go through getOrCreate, so entries past size evict the oldest ones,
				// merged ones included.
				CacheItem item = getOrCreate(entry.getKey());
				item.state = from.state;
				item.bytes = from.bytes;
				// saved follows the file: an entry of other without a path also leaves this map's
				// saved flag as it was.
				if ( from.filePath.length()>0 ) {
					item.filePath = from.filePath;
					item.saved = from.saved;
				}
			}
		}
	}

	/**
	 * Reads a map written by save. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(File file, int size) throws IOException, JSONException {
		AudioCacheMap map = new AudioCacheMap(size, null);
		JSONArray list = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8")).getJSONArray("items");
		for ( int i = 0; i<list.length(); i++ ) {
			JSONObject entry = list.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.filePath = entry.getString("path");
			item.saved = entry.getBoolean("saved");
			// A state name unknown to CacheState throws IllegalArgumentException from valueOf.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.bytes = entry.getInt("bytes");
			// Entries are put directly, in file order, without the size limit or listeners, so the
			// oldest-first order is kept.
			map.items.put(entry.getString("uri"), item);
		}
		return map;
	}

	void save(File file) throws IOException, JSONException {
		JSONArray list = new JSONArray();
		// Only the snapshot into JSON holds the lock; encoding and disk writing happen outside it.
		synchronized (this) {
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
				CacheItem item = entry.getValue();
				list.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.filePath)
						.put("saved", item.saved)
						.put("state", item.state.name())
						.put("bytes", item.bytes));
			}
		}
		byte[] data = new JSONObject().put("items", list).toString().getBytes("UTF-8");
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(data);
			// finishWrite replaces the old file only once the write succeeded; failWrite leaves
			// the old file in place.
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}

	/**
	 * Must hold the lock. A new entry first drops the oldest ones past size.
	 */
	private CacheItem getOrCreate(String key) {
		CacheItem item = items.get(key);
		if ( item==null ) {
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			// Drops from the oldest end until a slot is free: with size 3 and three entries, one
			// is removed before the fourth goes in.
			while ( items.size()>=size && oldest.hasNext() ) {
				Map.Entry<String, CacheItem> entry = oldest.next();
				oldest.remove();
				// Deletion runs asynchronously; under the lock it is only started.
				deleteFile(entry.getKey(), entry.getValue().filePath);
			}
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void deleteFile(final String original, final String path) {
		// An entry without a path, or whose file is already gone, sends no callback.
		if ( path.length()>0 && new File(path).exists() ) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					// Read when the delete finishes, so the listener set at that moment is the one
					// told.
					FileDeleteListener listener = fileListener;
					if ( listener!=null )
						listener.onFileDeleted(original, path, success);
				}
			}).execute(path);
		}
	}
}
