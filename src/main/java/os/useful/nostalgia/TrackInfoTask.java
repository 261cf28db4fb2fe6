package os.useful.nostalgia;

import android.os.AsyncTask;

/**
 * Common type of the tasks behind the track-info dialog, so the screen can keep and cancel
 * whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
