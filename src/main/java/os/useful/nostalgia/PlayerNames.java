/*
 * Maps an int player type to a display name from a string array resource, and uses the app's name
 * for an index out of range.
 */
package os.useful.nostalgia;

import android.content.Context;

/**
 * Names of the app's players, as the share text uses them. A player type is an index into
 * R.array.player_names; the screens pass 0, the audio player, as PLAYER_TYPE.
 */
public final class PlayerNames {

    /**
     * The audio player, the one player type the screens use.
     */
    public static final int AUDIO = 0;

    private PlayerNames() {
    }

    public static int getDefaultPlayerType(Context context) {
        return AUDIO;
    }

    /**
     * The player's name; the app's name for a type with no name of its own.
     */
    public static String getPlayerName(Context context, int playerType) {
        String[] names = context.getResources().getStringArray(R.array.player_names);
        // Example: with three names, types 3 and -1 both get app_name.
        if (playerType >= 0 && playerType < names.length)
            return names[playerType];
        return context.getString(R.string.app_name);
    }
}
