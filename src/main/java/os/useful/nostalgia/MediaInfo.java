/*
 * Unchangeable holder of the three metadata strings that LocalInfoCallback.read returns to a
 * MediaInfoListener.
 */
package os.useful.nostalgia;

/**
 * Artist, album and year read from a track's metadata. A field the track lacks is null.
 */
public class MediaInfo {

    public final String artist;
    public final String album;
    public final String year;

    public MediaInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
