/*
 * Holds one shared int constant; the private constructor blocks instances.
 */
package os.useful.nostalgia;

/**
 * Constants shared by the interstitial helpers.
 */
public final class InterstitialConstants {

    public static final int DEFAULT_TYPE = 0;

    private InterstitialConstants() {
    }
}
