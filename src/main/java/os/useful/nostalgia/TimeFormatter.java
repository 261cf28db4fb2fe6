/*
 * A single static method turns milliseconds into a clock string, dropping any fraction of a
 * second.
 */
package os.useful.nostalgia;

import java.util.Locale;

/**
 * Formats playback times: m:ss under an hour ("0:00", "3:07"), h:mm:ss from an hour on
 * ("1:02:03").
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatTime(int millis) {
        // Integer division truncates, so 3999 ms shows as 0:03.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 once hours are shown: 3723000 ms is 3723 s, which gives 1:02:03.
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
