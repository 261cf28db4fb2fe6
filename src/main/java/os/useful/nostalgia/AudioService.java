package os.useful.nostalgia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist the screen hands it. (Being filled in: see the playback issue.)
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
