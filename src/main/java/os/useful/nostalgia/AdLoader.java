/*
 * Provides the ad calls the screens make, loadAds from onCreate and refreshAds and reset from
 * onRestart, with empty bodies, so they change no views and keep no state.
 */
package os.useful.nostalgia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK, which is not rebuilt in this app: it loads no ads and leaves
 * the ad layout as it is. AndromoActivity.AdPolicy says every network is off to match.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would fill adLayout with the screen's ads; with no ad network it does nothing.
     */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would drop the ads loaded so far; there are none.
     */
    public static void reset() {
    }
}
