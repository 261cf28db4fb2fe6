/*
 * Declares the checks, show, preload and type that each interstitial helper implements, and names
 * each helper by the simple name of its runtime class.
 */
package os.useful.nostalgia;

import android.app.Activity;

/**
 * Base of the interstitial helpers: the checks, show and preload each helper answers for itself.
 */
public abstract class InterstitialHelperBase {

    public String getName() {
        return getClass().getSimpleName();
    }

    protected abstract boolean isSupported(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean isEnabled();

    protected abstract boolean show(Activity activity);

    protected abstract void preload();

    protected abstract int getType();
}
