/*
 * Looks up one setting, the stream type, by its key in the preferences file named after the
 * package.
 */
package os.useful.nostalgia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences, kept in the app's default preferences file.
 */
public final class PodcastPreferences {

    /**
     * Key under which the stream type's enum name is stored.
     */
    static final String STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * The stored stream type; STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string names no StreamType
        // constant; with STREAM the only constant, any other stored value fails.
        return StreamType.valueOf(prefs.getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
