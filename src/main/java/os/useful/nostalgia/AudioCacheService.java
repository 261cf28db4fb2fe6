/*
 * Runs the audio cache as a bound and started Android service. It keeps one current cache map
 * named by currentFilename, and hands loading, saving, downloading and cross-file updates to
 * separate services through intents. It learns the results from four local broadcast receivers and
 * passes them on to clients as its own broadcasts. Downloads go from downloadWithOptions to
 * FileDownloader and back through FileDownloaderReceiver. That receiver updates the map and calls
 * onDownloadFinished, which saves the map once the active-download count reaches zero. Maps are
 * shared with other components through a static registry keyed by file name, so a map is
 * registered before a saver or merge needs it.
 */
package os.useful.nostalgia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The controller methods read and write currentMap and check it for null first, because onDestroy
 * sets it to null while bound clients may still call in.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra separates merges requested
	 * by mergeAndDelete from ordinary loads of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "os.useful.nostalgia.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				if ( filename!=null && filename.length()>0 ) {
					boolean mergeAndDelete = intent.getBooleanExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", false);
					// A merge load folds another file's map into the current one. It broadcasts
					// LOADED only when mergeFile accepted the name.
					if ( mergeAndDelete ) {
						if ( mergeFile(filename) ) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load counts only if its file is still current. If switchFile has
						// moved on to another file before this arrives, the result is ignored.
						if ( filename.equals(currentFilename) ) {
							// With fromBroadcast true, setCurrentFile merges the entries held in
							// memory into the map registered under this name, when the two are
							// different objects.
							setCurrentFile(filename, true);
							if ( filename.equals(queuedFilename) )
								queuedFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				if ( filename!=null && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ( "os.useful.nostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", false);
				if ( mergeAndDelete ) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ( filename!=null && filename.equals(loadingFilename) ) {
						broadcastError(); // no file existed? Still call it an error...
						loadingFilename = "";
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if ( !mergeAndDelete ) {
					if ( filename!=null && filename.equals(loadingFilename) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Only the file named in savingFilename counts. Clearing
	 * that name lets a later startSaver call for it go through, and any queued load then starts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "os.useful.nostalgia.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				if ( filename!=null && filename.equals(savingFilename) ) {
					// Only a successful save moves lastSavedTime, so after a cancelled or failed
					// save, hasChanged still reports true.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if ( queuedFilename!=null && queuedFilename.length()>0 ) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				if ( filename!=null && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ( queuedFilename!=null && queuedFilename.length()>0 ) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
				if ( filename!=null && filename.equals(savingFilename) ) {
					broadcastError();
					savingFilename = "";
					if ( queuedFilename!=null && queuedFilename.length()>0 ) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of SET_DOWNLOADED requests sent by sendSetDownloaded. These record downloads
	 * for a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "os.useful.nostalgia.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.KEY");
				if ( key!=null && key.length()>0 ) {
					String path = intent.getStringExtra("os.useful.nostalgia.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("os.useful.nostalgia.extra.AUTOPLAY", false);
					if ( autoplay ) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT");
						if ( autoplayIntent!=null ) {
							// If the PendingIntent was cancelled, autoplay is simply skipped.
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Only keys still in the pending set call onDownloadFinished. A key reported
					// finished twice therefore lowers activeDownloads once.
					if ( isPending(key) ) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.KEY");
				if ( key!=null && key.length()>0 ) {
					if ( isPending(key) ) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			} else if ( "os.useful.nostalgia.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.KEY");
				if ( key!=null && key.length()>0 ) {
					if ( isPending(key) ) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. Each action is tested with a separate if, and one intent
	 * carries one action, so at most one block runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFile = intent.getStringExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts under "a", then switchFile("b") runs. The DOWNLOADED
			// broadcast arrives with "a", so isCurrent is false. The current map is touched only
			// if it already holds the key, and the result is forwarded to the updater so that "a"
			// records it.
			boolean isCurrent = (audioCacheFile!=null && audioCacheFile.equals(currentFilename)) ;
			if ( "os.useful.nostalgia.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
				if ( key!=null && key.length()>0 ) {
					// Broadcasts for other cache files are ignored unless the current map already
					// knows the key.
					if ( !isCurrent && !currentMap.containsOriginal(key) )
						return;
					final String path = intent.getStringExtra("os.useful.nostalgia.extra.TO_PATH");
					currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// The key may already be pending from downloadWithOptions; the set keeps it
					// once.
					addPendingDownload(key);
					broadcastDownloading(key, path);
				}
			}
			if ( "os.useful.nostalgia.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
				if ( key!=null && key.length()>0 ) {
					if ( isCurrent || currentMap.containsOriginal(key) ) {
						final String path = intent.getStringExtra("os.useful.nostalgia.extra.TO_PATH");
						currentMap.setSaved(key, true);
						currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("os.useful.nostalgia.extra.AUTOPLAY", false);
						if ( autoplay ) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT");
							if ( autoplayIntent!=null ) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// This is read before the key is removed. Downloads for the current file
						// count as pending even if the set lost the key.
						boolean pending = (isCurrent || isPending(key)) ;
						removePendingDownload(key);

						broadcastDownloaded(key, path);
						if ( pending )
							onDownloadFinished();
					}
					// For a non-current file the download is forwarded to the updater whether or
					// not the block above also ran.
					if ( !isCurrent ) {
						final String path = intent.getStringExtra("os.useful.nostalgia.extra.TO_PATH");
						sendSetDownloaded(audioCacheFile, key, path, intent);
					}
				}
			}
			if ( "os.useful.nostalgia.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
				if ( key!=null && key.length()>0 ) {
					if ( !isCurrent && !currentMap.containsOriginal(key) )
						return;
					// Missing byte counts default to 0. Both values are narrowed to int for the
					// progress bar.
					long downloaded = intent.getLongExtra("os.useful.nostalgia.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("os.useful.nostalgia.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("os.useful.nostalgia.extra.TO_PATH");
					String name = "";
					if ( path!=null ) {
						name = getBaseName(path);
					}
					// The shared builder is reused, so this notification replaces the foreground
					// one with the same id instead of adding a second one.
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)size, (int)downloaded, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ( "os.useful.nostalgia.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
				if ( key!=null && key.length()>0 ) {
					if ( !isCurrent && !currentMap.containsOriginal(key) )
						return;
					currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
					if ( isCurrent || isPending(key) ) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
			if ( "os.useful.nostalgia.FileDownloader.broadcast.ERROR".equals(action) ) {
				String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
				if ( key!=null && key.length()>0 ) {
					if ( !isCurrent && !currentMap.containsOriginal(key) )
						return;
					currentMap.setStatus(key, CacheItem.CacheState.ERROR);
					// A non-empty message goes out through broadcastErrorMessage; otherwise a
					// generic error is sent.
					final String error = intent.getStringExtra("os.useful.nostalgia.extra.ERROR_MESSAGE");
					if ( error!=null && error.length()>0 )
						broadcastErrorMessage(error);
					else
						broadcastError();
					if ( isCurrent || isPending(key) ) {
						removePendingDownload(key);
						onDownloadFinished();
					}

				}
			}
		}
	}
	/**
	 * Passed as the size argument to every AudioCacheMap created here.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Counterpart of startForegroundNotification. Example: two downloads raise the count to 2. The
	 * first finish leaves 1 and the service stays in the foreground. The second leaves 0, so the
	 * map is saved if it changed and the foreground notification is removed. The count is clamped
	 * so extra calls cannot drive it negative.
	 */
	private void onDownloadFinished() {
		activeDownloads--;
		if ( activeDownloads<=0 ) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Stores the flag under "notfound_" plus the file name in private preferences, which
	 * isNotFound reads. apply writes asynchronously. An empty or null name is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if ( filename!=null && filename.length()>0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if ( prefs!=null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor!=null ) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Keys of downloads this service is waiting on. The field is null whenever the set is empty
	 * and is created lazily by addPendingDownload.
	 */
	private Set<String> pendingDownloads;
	private void removePendingDownload(String key) {
		if ( pendingDownloads!=null ) {
			pendingDownloads.remove(key);
			if ( pendingDownloads.isEmpty() )
				pendingDownloads = null;
		}
	}
	private void addPendingDownload(String key) {
		if ( pendingDownloads==null )
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}
	/**
	 * Returns false for a null key or when no set exists.
	 */
	final boolean isPending(String key) {
		return pendingDownloads!=null
				&& key!=null
				&& pendingDownloads.contains(key);
	}
	/**
	 * Merges the map registered under filename into the current one. It adopts that map, copies
	 * the current map's entries into it, and registers it under currentFilename. It then deletes
	 * the merged file from the app's files directory, flags the name as not found and removes it
	 * from the registry. It returns false for an empty name, the current name, or a name with no
	 * registered map.
	 */
	private boolean mergeFile(String filename) {
		if ( filename!=null && filename.length()>0 && !filename.equals(currentFilename) ) {
			AudioCacheMap map = getMap(filename);
			if ( map!=null ) {
				map.fileListener = mapFileListener;
				map.statusListener = statusListener;
				// The identity check avoids merging a map into itself.
				if ( map!=currentMap ) {
					if ( currentMap!=null )
						map.mergeFrom(currentMap);
				}
				currentMap = map;
				registerMap(currentFilename, currentMap);
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if ( file.exists() ) {
					// The deletion result is ignored; the name is flagged and unregistered either
					// way.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
						}
					}).execute(path);
				}
				markNotFound(this, filename);
				registerMap(filename, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "/x/y/song.mp3" gives "song.mp3". A backslash is tried only when there is no '/'. A
	 * path with no separator is returned unchanged, and null gives "".
	 */
	private static String getBaseName(String path) {
		if ( path==null )
			return "";
		int index = path.lastIndexOf('/');
		if ( index<0 )
			index = path.lastIndexOf('\\');
		if ( index>=0 )
			path = path.substring(index+1);
		return path;
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private NotificationManager notificationManager;
	/**
	 * Set in onCreate. Every broadcast method below uses it, so none may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * The number of foreground starts not yet matched by onDownloadFinished.
	 */
	private int activeDownloads;

	/**
	 * Wall-clock millis; hasChanged is true when a change is newer than the last successful save.
	 * Both start at 0, so a new service has nothing to save.
	 */
	private long lastChangeTime;
	private long lastSavedTime ;
	/**
	 * An empty name means no cache file has been chosen yet, which switchFile handles separately.
	 */
	private String currentFilename = "";
	/**
	 * Both fields are null until onCreate sets them to "". They are only used as arguments to
	 * equals on non-null names, so null never matches.
	 */
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";

	/**
	 * Reports map-initiated file deletions: success as DELETED, failure as an error naming the
	 * path.
	 */
	private AudioCacheMap.FileDeleteListener mapFileListener = new AudioCacheMap.FileDeleteListener(){
		@Override
		public void onFileDeleted(String original, String path, boolean success) {
			if ( success )
				broadcastDeleted(original, path);
			else
				broadcastErrorMessage(original, getString(R.string.unable_to_delete_file, path));
		}
	};
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(),mapFileListener);

	/**
	 * Every status change stamps lastChangeTime, so the next saveIfChanged or ONLY_IF_CHANGED save
	 * writes the map.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(filename, status);
			if ( listener!=null )
				listener.onStatusChanged(filename, status);
		}
	};

	private StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;

	public AudioCacheService() {
	}
	@Override
	public final void setItemSaved(String key, boolean isSaved) {
		if ( currentMap!=null )
			currentMap.setSaved(key, isSaved);
	}
	/**
	 * Only queued or downloading items can be cancelled. The outcome arrives later as a
	 * FileDownloader CANCELLED broadcast.
	 */
	@Override
	public final void cancelDownload(String key) {
		if ( currentMap!=null && key!=null && key.length()>0 ) {
			CacheItem.CacheState status = currentMap.getStatus(key);
			if ( status==CacheItem.CacheState.QUEUED
					|| status==CacheItem.CacheState.DOWNLOADING ) {
				Intent intent = new Intent("os.useful.nostalgia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
				intent.putExtra("os.useful.nostalgia.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
	/**
	 * Works only while connected and for a key the map holds. It returns true even when the path
	 * is empty and nothing is done. When the file exists it is deleted asynchronously and the
	 * result is broadcast from the callback. When the file is already gone, the item is reset
	 * right away and no broadcast is sent.
	 */
	@Override
	public final boolean deleteCachedFile(final String key) {
		if ( currentMap!=null
				&& key!=null && key.length()>0
				&& NetworkUtils.isConnected()
				&& currentMap.containsKey(key) ) {
			final String path = currentMap.getPath(key);
			if ( path!=null && path.length()>0 ) {
				File file = new File(path);
				if ( file.exists() ) {
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if ( success ) {
								currentMap.setSaved(key, false);
								currentMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					currentMap.setSaved(key, false);
					currentMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public final void setItemStatus(String original, CacheItem.CacheState status) {
		if ( currentMap!=null )
			currentMap.setStatus(original, status);
	}

	/**
	 * Each getter returns a neutral value when currentMap is null, which happens after onDestroy.
	 */
	@Override
	public final String getCacheDirPath() {
		return ( currentMap!=null )
				? currentMap.getCacheDir()
				: "";
	}

	@Override
	public final String getFileName(String key) {
		return ( currentMap!=null )
				? currentMap.getName(key)
				: "";
	}

	@Override
	public final String getFilePath(String key) {
		return ( currentMap!=null )
				? currentMap.getPath(key)
				: "";
	}

	@Override
	public final CacheItem getItem(String key) {
		return ( currentMap!=null )
			? currentMap.get(key)
			: CacheItem.empty();
	}

	@Override
	public final boolean isCached(String key) {
		return ( currentMap!=null )
				? currentMap.containsKey(key)
				: false;
	}

	@Override
	public final boolean isLoaded(String key) {
		return ( currentMap!=null )
				? currentMap.containsOriginal(key)
				: false;
	}

	public final void setItemSize(String key, int size) {
		if ( currentMap!=null )
			currentMap.setBytes(key, size);
	}

	@Override
	public final void updateItemProgress(String key, int size, CacheItem.CacheState status) {
		if ( currentMap!=null ) {
			currentMap.setBytesAndStatus(key, size, status);
		}
	}
	@Override
	public final boolean download(String key) {
		return downloadWithOptions(key, false, false, null);
	}
	/**
	 * Returns true without starting anything when the key is already pending, or when a cached
	 * copy exists on disk and overwrite is false. Returns false when the map is missing, the key
	 * is empty, or the device is offline. Otherwise the item is queued and a download is started.
	 */
	@Override
	public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if ( isPending(key) )
			return true;
		if ( currentMap==null || key==null || key.length()<=0 )
			return false; // cache has not been initialized, or bad key.
		// A key whose file has vanished from disk falls through and is downloaded again.
		if ( !overwrite && currentMap.containsKey(key) ) {
			String path = currentMap.getPath(key);
			if ( new File(path).exists() ) {
				currentMap.setStatus(key, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(key /* from uri */, path);
				return true;
			}
		}
		if ( !NetworkUtils.isConnected() )
			return false;
		currentMap.setStatus(key, CacheItem.CacheState.QUEUED);
		File dir = new File(currentMap.getCacheDir());
		dir.mkdirs();
		// The new path is stored in the map first, so TO_PATH below reads it back from the map.
		String path = currentMap.generateFileName(key);
		currentMap.put(key, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", currentMap.getPath(key));
		intent.putExtra("os.useful.nostalgia.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("os.useful.nostalgia.extra.AUTOPLAY", autoplay);
		intent.putExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("os.useful.nostalgia.extra.TIMESTAMP", System.currentTimeMillis());
		if ( autoplayIntent!=null )
			intent.putExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("os.useful.nostalgia.extra.OVERWRITE", overwrite);
		ArrayList<String> rejectableTypes = new ArrayList<>();
		rejectableTypes.add("text/html");
		// Responses of type text/html are listed as unacceptable.
		intent.putStringArrayListExtra("os.useful.nostalgia.extra.UNACCEPTABLE_MIME_TYPES", rejectableTypes);

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Each download that gets this far adds one to activeDownloads. It is matched by
		// onDownloadFinished when the downloader reports a result for a pending key, and adding
		// the key to the pending set here is what lets that result lower the count.
		startForegroundNotification(notification);
		startService(intent);
		addPendingDownload(key);
		return true;
	}

	private void saveIfChanged() {
		if ( hasChanged() ) {
			startSaver(currentFilename, currentMap);
		}
	}

	/**
	 * Registers the current map under its name before saving it.
	 */
	private void saveCurrent() {
		registerMap(currentFilename, currentMap);
		saveFile(currentFilename);
	}
	/**
	 * Writes currentMap under any name given. A SAVE_CACHE request for another name therefore
	 * stores the current map's contents under that name.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentMap);
	}
	/**
	 * The filename must not be null. Names flagged not found, and the current name, are skipped.
	 * The loader's LOADED reply with MERGE_AND_DELETE then reaches mergeFile.
	 */
	@Override
	public final void mergeAndDelete(String filename) {
		if ( filename.length()>0
				&& !isNotFound(this, filename)
				&& !filename.equals(currentFilename) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
			intent.putExtra("os.useful.nostalgia.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Cases: the same name does nothing. With no file chosen yet, the new file is adopted with a
	 * merge, so entries gathered beforehand carry over. Otherwise the current map is saved and the
	 * switch happens without merging. With currentMap null it switches directly.
	 */
	@Override
	public final void switchFile(String filename) {
		if ( filename.length()>0 ) {
			if ( currentMap!=null ) {
				if ( filename.equals(currentFilename) )
					return;
				else if ( currentFilename==null || currentFilename.length()<=0 ) {
					setCurrentFile(filename, true);
					return;
				}
				saveCurrent();
			}
			setCurrentFile(filename, false);
		}
	}

	private boolean hasChanged() {
		return (lastChangeTime > lastSavedTime);
	}
	private static boolean isNotFound(Context context, String filename) {
		if ( filename!=null && filename.length()>0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if ( prefs!=null )
				return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	/**
	 * Calling startForeground again with the same id updates the one notification rather than
	 * adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * Every broadcast adds CATEGORY_DEFAULT. An intent matches a filter only if the filter lists
	 * all of the intent's categories, so receivers need that category in their filter.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FROM_URI", key);
		intent.putExtra("os.useful.nostalgia.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The message travels in the FILE extra, unlike the two-argument form, which sets
	 * ERROR_MESSAGE and FILE separately.
	 */
	void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FILE", message);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.ERROR_MESSAGE", message);
		intent.putExtra("os.useful.nostalgia.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state goes out as its enum name, so receivers can use valueOf to get it back.
	 */
	void broadcastStatusChange(String filename, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("os.useful.nostalgia.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("os.useful.nostalgia.extra.STATUS", status.name());
		intent.putExtra("os.useful.nostalgia.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused, so text and progress set by one caller stay until the next caller
	 * overwrites them; downloadWithOptions resets the text to "". The "audio_cache" channel is
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder==null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download) // a notification MUST have an icon
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true; // true means rebind when connected
	}

	/**
	 * The broadcast manager must be set before the receivers are registered. The map is replaced
	 * if it is null or EMPTY, then gets the status listener. The saving and loading names start as
	 * "" at the same time their receivers are registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(getApplicationContext());

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if ( currentMap==null || currentMap==AudioCacheMap.EMPTY )
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapFileListener);

		currentMap.statusListener = statusListener;
		if ( downloaderReceiver==null ) {
			IntentFilter intentFilter = new IntentFilter("os.useful.nostalgia.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("os.useful.nostalgia.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("os.useful.nostalgia.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("os.useful.nostalgia.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("os.useful.nostalgia.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver!=null ) {
				localBroadcastManager.registerReceiver(
						downloaderReceiver,
						intentFilter);
			}
		}
		if ( saverReceiver==null ) {
			IntentFilter intentFilter = new IntentFilter("os.useful.nostalgia.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver!=null ) {
				localBroadcastManager.registerReceiver(
						saverReceiver,
						intentFilter);
				savingFilename = "";
			}
		}
		if ( loaderReceiver==null ) {
			IntentFilter intentFilter = new IntentFilter("os.useful.nostalgia.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver!=null ) {
				localBroadcastManager.registerReceiver(
						loaderReceiver,
						intentFilter);
				loadingFilename = "";
			}
		}
		if ( updaterReceiver==null ) {
			IntentFilter intentFilter = new IntentFilter("os.useful.nostalgia.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("os.useful.nostalgia.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver!=null ) {
				localBroadcastManager.registerReceiver(
						updaterReceiver,
						intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so late results cannot touch the map. Pending changes are
	 * then handed to the saver while currentMap is still set. Finally the listeners are detached
	 * and the map is dropped.
	 */
	@Override
	public void onDestroy() {
		if ( downloaderReceiver!=null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver!=null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if ( loaderReceiver!=null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if ( updaterReceiver!=null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// we will make sure the map is saved
		saveIfChanged();

		if ( currentMap!=null ) {
			currentMap.statusListener = null;
			currentMap.fileListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * With no registered map, a fresh empty one becomes current, is registered and loaded. The
	 * loader's LOADED reply calls back here with fromBroadcast true. The old current map is not
	 * merged on that path. With a registered map, listeners are attached, and the map is merged
	 * only when fromBroadcast is true.
	 */
	private void setCurrentFile(String filename, boolean fromBroadcast) {
		AudioCacheMap map = getMap(filename);
		if ( map == null ) {
			map = currentMap = new AudioCacheMap(getDefaultCacheSize(), mapFileListener);
			map.statusListener = statusListener;
			registerMap(filename, map);
			startLoader(filename);
		} else {
			map.fileListener = mapFileListener;
			map.statusListener = statusListener;
			if ( fromBroadcast && currentMap!=null && map!=currentMap ) {
				map.mergeFrom(currentMap);
			}

			currentMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * The intent and its action are dereferenced without a null check. START and SET_ITEM do
	 * nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
	 * when no name is given. START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ( action.equals("os.useful.nostalgia.AudioCache.action.START") ) {
		} else if ( action.equals("os.useful.nostalgia.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
			if ( (filename==null || filename.length()==0)
					&& (currentFilename!=null && currentFilename.length()>0) )
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("os.useful.nostalgia.extra.ONLY_IF_CHANGED", false);
			if ( !onlyIfChanged || hasChanged() ) {
				saveFile(filename);
			}
		} else if ( action.equals("os.useful.nostalgia.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("os.useful.nostalgia.extra.FILENAME");
			if ( (filename==null || filename.length()==0)
					&& (currentFilename!=null && currentFilename.length()>0) )
				filename = currentFilename;
			startLoader(filename);
		} else if ( action.equals("os.useful.nostalgia.AudioCache.action.SET_ITEM") ) {
		} else if ( action.equals("os.useful.nostalgia.AudioCache.action.DOWNLOAD") ) {
			String url = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("os.useful.nostalgia.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("os.useful.nostalgia.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.nostalgia.extra.AUTOPLAY_INTENT");
			downloadWithOptions(url, overwrite, autoplay, autoplayIntent);
		} else if ( action.equals("os.useful.nostalgia.AudioCache.action.DELETE") ) {
			String key = intent.getStringExtra("os.useful.nostalgia.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * A second request for the name already loading is ignored. loadingFilename is set before the
	 * service starts, so loader results can be matched against it.
	 */
	final void startLoader(String filename) {
		if ( filename!=null && filename.length()>0 ) {
			if ( filename.equals(loadingFilename) )
				return; // we are already loading
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if ( filename.equals(queuedFilename) )
				queuedFilename = "";
		}
	}

	/**
	 * Only one name is tracked. Starting a save for a different name replaces savingFilename, and
	 * the receiver then ignores results for the earlier name. The map is registered under the name
	 * before the saver is started, since the intent carries only the name.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if ( filename==null || filename.length()<=0
				|| map==null
				|| filename.equals(savingFilename) )
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, map);
		intent.putExtra("os.useful.nostalgia.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Copies all extras of the downloader's broadcast, then sets the cache file name, KEY and
	 * PATH. It does nothing if any of the three is empty.
	 */
	void sendSetDownloaded(String filename, String key, String path, Intent intent) {
		if ( filename==null || filename.isEmpty()
				|| key==null || key.isEmpty()
				|| path==null || path.isEmpty() )
			return;

		Intent updaterIntent = new Intent("os.useful.nostalgia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if ( intent!=null )
			updaterIntent.putExtras(intent.getExtras());
		updaterIntent.putExtra("os.useful.nostalgia.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("os.useful.nostalgia.extra.KEY", key);
		updaterIntent.putExtra("os.useful.nostalgia.extra.PATH", path);

		ContextCompat.startForegroundService(this, updaterIntent);
	}

	// ========================= MAP utils
	private static Map<String, AudioCacheMap> audioCacheMaps;
	/**
	 * A process-wide registry shared by every instance. A null map removes the entry and an empty
	 * name is ignored. This keeps null keys and values out of the ConcurrentHashMap, which rejects
	 * both.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if ( filename!=null && filename.length()>0 ) {
			if ( audioCacheMaps ==null )
				audioCacheMaps = new ConcurrentHashMap<>();
			if ( audioCacheMaps !=null ) {
				if ( map == null )
					audioCacheMaps.remove(filename);
				else
					audioCacheMaps.put(filename, map);
			}
		}
	}
	/**
	 * Returns null for an empty name, an unknown name, or before any map has been registered.
	 */
	public static AudioCacheMap getMap(String filename) {
		AudioCacheMap map = null;
		if ( filename!=null && filename.length()>0 ) {
			if ( audioCacheMaps !=null )
				map = audioCacheMaps.get(filename);
		}
		return map;
	}
}
