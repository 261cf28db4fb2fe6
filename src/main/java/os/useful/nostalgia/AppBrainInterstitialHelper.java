/*
 * Interstitial helper that reports itself unsupported, not loaded and disabled, so show returns
 * false and preload does nothing; only its name string and type carry real values.
 */
package os.useful.nostalgia;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
  @Override
  public final String getName() {
    return "appbrain";
  }

  @Override
  protected final boolean isSupported(Activity activity) {
    return false;
  }

  @Override
  protected final boolean isLoaded() {
    return false;
  }

  @Override
  protected final boolean isEnabled() { return false; }

  @Override
  protected final boolean show(Activity activity) {
    return false;
  }

  @Override
  protected final void preload() {
    // no-op
  }

  @Override
  protected final int getType() {
    // Returns the shared default type constant, the same value the no-op helper returns.
    return InterstitialConstants.DEFAULT_TYPE;
  }
}
