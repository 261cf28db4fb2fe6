/*
 * Immutable holder of the numbers and song title read from a status page. StreamInfoTask builds
 * one for each successful query and passes empty() to onInfo after an error.
 */
package os.useful.nostalgia;

/**
 * The figures of a Shoutcast server's status page (7.html). empty() stands for "no stream info"
 * and is compared by reference.
 */
public class ShoutcastInfo {

    /**
     * All figures are 0 and the title is empty. Because every caller gets this one shared
     * instance, an == test against empty() holds.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Read through getSongTitle. It may contain commas, because the parser keeps everything after
     * the sixth comma.
     */
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
