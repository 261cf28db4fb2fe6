/*
 * Handles one update at a time on the IntentService worker, under the same foreground notification
 * as AudioCacheSaver. It uses the registered live map when there is one, so a later save of that
 * map keeps the change, and otherwise the file's content or a new empty map. The request's key,
 * path and autoplay extras are echoed in every outcome, so the receiver can go on to play the
 * file.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. SET_DOWNLOADED marks KEY
 * downloaded and saved at PATH in the file AUDIO_CACHE_FILENAME (in its registered map if there
 * is one, else in the file's content) and saves that file; then SAVED with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT. Any other action is CANCELLED; a failure is ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground at each start, as the saver does, sharing its notification id.
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent==null )
			return;
		String filename = intent.getStringExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("os.useful.nostalgia.extra.KEY");
		String path = intent.getStringExtra("os.useful.nostalgia.extra.PATH");
		// Starts as SAVED and only the action is swapped for another outcome, so the extras below
		// are added once.
		Intent broadcast = new Intent("os.useful.nostalgia.AudioCacheUpdater.broadcast.SAVED");
		if ( !"os.useful.nostalgia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
			broadcast.setAction("os.useful.nostalgia.AudioCacheUpdater.broadcast.CANCELLED");
		} else {
			try {
				// getFileStreamPath throws IllegalArgumentException for a name holding a path
				// separator, which ends in ERROR.
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if ( map==null ) {
					try {
						map = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
					} catch (FileNotFoundException e) {
						// No file yet: start from an empty map, which the save below creates.
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Each of these creates the entry if needed, which may evict the oldest entries
				// beyond the default size.
				map.put(key, path);
				map.setSaved(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// Saved even when the map is the registered one, so the file matches it at once.
				map.save(file);
			} catch (IOException | JSONException | IllegalArgumentException e) {
				broadcast.setAction("os.useful.nostalgia.AudioCacheUpdater.broadcast.ERROR");
			}
		}
		// Echoed for CANCELLED and ERROR too, so a receiver can tell which request ended.
		PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("os.useful.nostalgia.extra.KEY", key);
		broadcast.putExtra("os.useful.nostalgia.extra.PATH", path);
		broadcast.putExtra("os.useful.nostalgia.extra.AUTOPLAY", intent.getBooleanExtra("os.useful.nostalgia.extra.AUTOPLAY", false));
		broadcast.putExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT", autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
