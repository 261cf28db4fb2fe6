/*
 * Runs each download request on the IntentService worker thread. It checks for a cancel, fetches
 * the uri, rejects non-2xx statuses and refused content types, streams the body into a .part file
 * and renames that file to the target path. Every step goes out as a local broadcast built by
 * event, which copies the request's uri, path and cache filename so receivers can match it.
 * Cancels arrive through onStartCommand on the main thread and go into cancelTimes, which the
 * worker polls before it starts and after each read, so both threads share that map.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on its worker thread, and reports
 * each step by local broadcast. A CANCEL is taken on the main thread as it arrives: it stops the
 * downloads of its uri asked for up to its TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {
	/**
	 * Latest cancel time per uri. A request stamped later than it still runs, so a fresh request
	 * for a cancelled uri is not blocked.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent!=null && "os.useful.nostalgia.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
			String uri = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
			// A cancel without TIMESTAMP counts as now, so it stops every request for that uri
			// stamped up to this moment.
			if ( uri!=null )
				cancelTimes.put(uri, intent.getLongExtra("os.useful.nostalgia.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// CANCEL is queued too, so the worker's stopSelf(startId) counts it; the worker skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// Example: a cancel stamped 2000 stops requests stamped 1500 or 2000 but not 2500; a uri
		// with no entry is never cancelled.
		return cancelTime!=null && cancelTime>=timestamp;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Only intents without an action are downloads; the queued CANCEL intents end here.
		if ( request==null || request.getAction()!=null )
			return;
		String uri = request.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
		String path = request.getStringExtra("os.useful.nostalgia.extra.TO_PATH");
		// A request without TIMESTAMP counts as 0, so any stored cancel for its uri stops it.
		long timestamp = request.getLongExtra("os.useful.nostalgia.extra.TIMESTAMP", 0);
		if ( isCancelled(uri, timestamp) ) {
			broadcaster.sendBroadcast(event(request, "CANCELLED"));
			return;
		}
		broadcaster.sendBroadcast(event(request, "DOWNLOADING"));
		// The body goes to path plus .part, so nothing appears at path until the final rename.
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra("os.useful.nostalgia.extra.ACCEPT_HEADER");
			if ( accept!=null )
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200–299, such as 304 or 404, ends as ERROR with the code and
			// message.
			if ( code/100!=2 ) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("os.useful.nostalgia.extra.UNACCEPTABLE_MIME_TYPES");
			if ( type!=null && refused!=null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)) ) {
				sendError(request, "Unacceptable content type " + type);
				return;
			}
			// -1 when the server sends no length.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			byte[] buffer = new byte[16384];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				int count;
				while ( (count = in.read(buffer))>0 ) {
					// Checked before each write, so a cancel takes effect within one 16 KiB
					// buffer.
					if ( isCancelled(uri, timestamp) ) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.uptimeMillis();
					// At most one PROGRESS per 500 ms of uptime; lastProgress starting at 0 lets
					// the first chunk report.
					if ( now - lastProgress>=500 ) {
						lastProgress = now;
						Intent progress = event(request, "PROGRESS");
						progress.putExtra("os.useful.nostalgia.extra.PROGRESS_BYTES", done);
						if ( total>=0 ) // unknown length: no TOTAL_BYTES
							progress.putExtra("os.useful.nostalgia.extra.TOTAL_BYTES", total);
						broadcaster.sendBroadcast(progress);
					}
				}
			} finally {
				// Both streams are closed even when a read or write throws; that IOException then
				// reaches the catch below.
				out.close();
				in.close();
			}
			if ( cancelled ) {
				part.delete();
				broadcaster.sendBroadcast(event(request, "CANCELLED"));
			} else if ( !part.renameTo(new File(path)) ) {
				part.delete();
				sendError(request, "Unable to write " + path);
			} else {
				// DOWNLOADED passes on the request's AUTOPLAY flag, false when absent, and its
				// PendingIntent.
				PendingIntent autoplayIntent = request.getParcelableExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT");
				Intent downloaded = event(request, "DOWNLOADED");
				downloaded.putExtra("os.useful.nostalgia.extra.AUTOPLAY", request.getBooleanExtra("os.useful.nostalgia.extra.AUTOPLAY", false));
				downloaded.putExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT", autoplayIntent);
				broadcaster.sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			// Covers bad URLs, connection failures and read or write errors; the partial file is
			// removed and the exception text becomes ERROR_MESSAGE.
			part.delete();
			sendError(request, e.toString());
		} finally {
			// Runs on every path, the early error returns included.
			if ( connection!=null )
				connection.disconnect();
		}
	}

	private void sendError(Intent request, String message) {
		Intent intent = event(request, "ERROR");
		intent.putExtra("os.useful.nostalgia.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent event(Intent request, String name) {
		// The action is the event name added to a shared prefix, so each receiver filters for the
		// events it wants.
		Intent intent = new Intent("os.useful.nostalgia.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", request.getStringExtra("os.useful.nostalgia.extra.FROM_URI"));
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", request.getStringExtra("os.useful.nostalgia.extra.TO_PATH"));
		intent.putExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}
}
