/*
 * Holds a playlist track as plain public fields and carries it between components as a Parcelable.
 * Its Type decides how AudioService opens it: ASSET from the assets, LIVE_STREAM always from the
 * uri, others from a downloaded copy when one exists. isRemote looks only at the uri scheme, while
 * isCacheable also needs the REMOTE type, so an http live stream is remote but never cached.
 */
package os.useful.nostalgia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri and type) and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET is a file bundled in the assets (under the playlist's folder when one is set), LOCAL a
     * path or file: uri on the device, REMOTE an http(s) file, LIVE_STREAM an http(s) stream, and
     * PODCAST a feed url that expands into its episodes. Resource arrays name them in lower case.
     */
    public enum Type {
        ASSET, LOCAL, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A missing name is taken from the uri: http(s) is REMOTE, a path or file: uri LOCAL,
         * anything else ASSET.
         */
        static Type parse(String name, String uri) {
            // A given name wins over the uri; it is trimmed and upper-cased, so " live_stream " is
            // LIVE_STREAM, and an unknown name throws IllegalArgumentException from valueOf.
            if (name != null && !"".equals(name))
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")))
                return REMOTE;
            if (uri != null && (uri.startsWith("/") || uri.startsWith("file:")))
                return LOCAL;
            // A relative name such as "song.mp3", or a null uri, ends here.
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // Album, artist and year stay null.
        return new AudioItem("", "", "", Type.LOCAL);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file can be downloaded; a stream can not.
     */
    public boolean isCacheable() {
        return isRemote() && type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same track: same uri, type and title.
     */
    public boolean matches(AudioItem other) {
        // Description, album, artist and year are not compared, so a track with edited details
        // still matches.
        return other != null && eq(uri, other.uri) && type == other.type && eq(title, other.title);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls are the same; null and an item are not.
        return a == b || (a != null && a.matches(b));
    }

    static boolean eq(Object a, Object b) {
        // Null-safe equals: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads in exactly this order, so a new field goes at the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels by name, so a null type survives the round trip.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
