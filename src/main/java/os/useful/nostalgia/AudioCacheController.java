/*
 * Gathers the calls that read or change one cached item, each keyed by its original uri, as a
 * bound client sees them.
 */
package os.useful.nostalgia;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the download cache (AudioCacheService). Keys are original uris.
 */
public interface AudioCacheController {
	void setItemSaved(String key, boolean isSaved);
	void cancelDownload(String key);
	boolean deleteCachedFile(String key);
	void setItemStatus(String original, CacheItem.CacheState status);
	String getCacheDirPath();
	String getFileName(String key);
	String getFilePath(String key);
	CacheItem getItem(String key);
	boolean isCached(String key);
	boolean isLoaded(String key);
	void updateItemProgress(String key, int size, CacheItem.CacheState status);
	boolean download(String key);
	boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	/**
	 * This call and switchFile take a cache file name, not a uri key.
	 */
	void mergeAndDelete(String filename);
	void switchFile(String filename);
}
