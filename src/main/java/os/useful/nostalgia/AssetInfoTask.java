/*
 * Reads the tag data of one packaged track on a worker thread with LocalInfoCallback.read and
 * hands the result to a MediaInfoListener on the UI thread.
 */
package os.useful.nostalgia;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled track, run with execute(assetFileDescriptor). The
 * descriptor is closed when done. The listener gets the MediaInfo, or null, on the UI thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaInfo> {

    private final MediaInfoListener listener;

    public AssetInfoTask(MediaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; execute() with no argument throws
        // ArrayIndexOutOfBoundsException here.
        AssetFileDescriptor afd = afds[0];
        try {
            // Offset and length bound the read to this asset's bytes inside the package file that
            // the descriptor points into.
            return LocalInfoCallback.read(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength(), null);
        } finally {
            try {
                // Closed in finally, so the descriptor is released even when reading throws.
                afd.close();
            } catch (IOException e) {
                // Nothing more to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(MediaInfo mediaInfo) {
        // AsyncTask skips onPostExecute after cancel, so a cancelled fetch never reaches the
        // listener.
        listener.onMediaInfo(mediaInfo);
    }
}
