/*
 * Answers connectivity questions through a static context set by init. Every check goes through
 * that context's ConnectivityManager, so init must run before either method is called.
 */
package os.useful.nostalgia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, asked through the application context that AudioCacheService hands
 * over in onCreate (AudioCacheMap finds its cache dir through the same context).
 */
public class NetworkUtils {
    /**
     * Null until init runs; a check before then throws NullPointerException.
     */
    static Context appContext;

    static void init(Context context) {
        appContext = context;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads nobody asked for just now (queued ones) are allowed on an unmetered connection only.
     */
    public static boolean isDownloadAllowed() {
        // With no connection, the metered check is never reached.
        return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
    }
}
