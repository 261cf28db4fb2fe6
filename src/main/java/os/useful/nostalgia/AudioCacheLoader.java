/*
 * Loads run one at a time on the IntentService worker thread. The outcome reaches receivers only
 * through a local broadcast, whose action suffix names what happened.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap on its worker thread, registers the map
 * with AudioCacheService under that name and broadcasts LOADED. FILE_NOT_FOUND, CANCELLED or
 * ERROR otherwise. FILENAME and MERGE_AND_DELETE come back in every broadcast.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set on the main thread by onDestroy and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// A load still running when the service goes is cancelled: its map is not registered.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent sends no broadcast at all.
		if ( intent==null )
			return;
		String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
		String result;
		try {
			// The map gets the service's default size, not the file's entry count; load fills it
			// without that limit, so a file with more entries keeps them all.
			AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize());
			// Checked only after the whole file is read, so a cancel during the read still reads
			// it but skips registering the map.
			if ( cancelled ) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// IllegalArgumentException also covers a state name in the file that CacheState does
			// not know.
			result = "ERROR";
		}
		Intent broadcast = new Intent("os.useful.nostalgia.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		// Echoed unchanged, false when absent, so the receiver decides what to do with the loaded
		// map.
		broadcast.putExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
