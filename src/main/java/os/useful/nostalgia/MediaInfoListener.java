package os.useful.nostalgia;

/**
 * Receives the metadata read by AssetInfoTask or LocalInfoCallback, on the UI thread.
 */
public interface MediaInfoListener {

    /**
     * @param mediaInfo the metadata, or null when nothing could be read
     */
    void onMediaInfo(MediaInfo mediaInfo);
}
