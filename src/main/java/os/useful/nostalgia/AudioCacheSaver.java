/*
 * Each save runs one at a time on the IntentService worker and is reported only through a local
 * broadcast. The map is looked up by name when the save is handled, so the file gets what the map
 * holds then, not when the save was asked for.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getMap(FILENAME) to the file FILENAME on its worker thread and
 * broadcasts SAVED; CANCELLED when no map is registered under that name, ERROR when writing
 * fails. Started with startForegroundService, so it goes to the foreground at each start.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the saver and AudioCacheUpdater show while they write, on the channel
	 * AudioCacheService creates.
	 */
	static Notification buildNotification(Context context) {
		// Alerts only once and shows no time, since the same notification is posted again at every
		// start.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs before the super call so every start, including one made with
		// startForegroundService, puts the service in the foreground; AudioCacheUpdater uses the
		// same id, so one notification is shown.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent==null )
			return;
		String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		// Nothing is registered under the name, so nothing is written and the old file stays.
		if ( map==null ) {
			result = "CANCELLED";
		} else {
			try {
				map.save(getFileStreamPath(filename));
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// The atomic write leaves the previous file content in place on failure.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("os.useful.nostalgia.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
