/*
 * Holds the changeable state of one cached uri: its CacheState, the file path (empty until set), a
 * byte count and whether the file is complete.
 */
package os.useful.nostalgia;

/**
 * One entry of an AudioCacheMap: the state of an original uri and, once it has one, the path of
 * its cached file. saved tells that file was completely downloaded.
 */
public class CacheItem {
	public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

	public boolean saved;
	public CacheState state = CacheState.NONE;
	public String filePath = "";
	public int bytes;

	/**
	 * A new item each time, so no caller can change what another one reads.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
