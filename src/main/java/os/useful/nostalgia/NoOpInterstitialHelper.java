/*
 * Interstitial helper whose support, enabled and loaded checks all return false, so show reports
 * false and preload does nothing.
 */
package os.useful.nostalgia;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
  @Override
  protected final boolean isSupported(Activity activity) { return false; }

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final boolean show(Activity activity) {
    // Returns false whatever activity is passed in, without using it.
    return false;
  }

  @Override
  protected final void preload() {
    // no-op
  }

  @Override
  protected final boolean isLoaded() {
    return false;
  }

  @Override
  protected final int getType() {
    return InterstitialConstants.DEFAULT_TYPE;
  }

}
