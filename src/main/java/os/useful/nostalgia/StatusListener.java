/*
 * Callback for cache items, receiving each new CacheItem.CacheState keyed by the item's uri.
 */
package os.useful.nostalgia;

/**
 * Told of every change of an item's state, with the item's original uri.
 */
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.CacheState status);
}
