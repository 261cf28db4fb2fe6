/*
 * Reads a track's artist, album and year with MediaMetadataRetriever on a background thread and
 * hands the result to its listener on the main thread. read is static and does the work. It picks
 * the data source from its arguments, returns null for a source it cannot open, and releases the
 * retriever in every case.
 */
package os.useful.nostalgia;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.HashMap;

/**
 * Reads artist, album and year of a track at a file path or an http(s) URL, run with
 * execute(uri). The listener gets the MediaInfo, or null, on the UI thread.
 */
public class LocalInfoCallback extends TrackInfoTask<String, MediaInfo> {

    private final MediaInfoListener listener;

    public LocalInfoCallback(MediaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(String... uris) {
        // No descriptor is passed here, so the uri string alone picks the source; only the first
        // uri is read.
        return read(null, 0, 0, uris[0]);
    }

    @Override
    protected void onPostExecute(MediaInfo mediaInfo) {
        listener.onMediaInfo(mediaInfo);
    }

    /**
     * Reads from fd (offset, length) when it is given, else from uri: a URL with
     * setDataSource(url, headers), a path or file: uri with setDataSource(path).
     *
     * @return the metadata, or null when the source could not be read
     */
    static MediaInfo read(FileDescriptor fd, long offset, long length, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // With no fd, a null uri throws NullPointerException, and the catch below turns that
            // into null.
            if (fd != null)
                retriever.setDataSource(fd, offset, length);
            else if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            // extractMetadata gives null for a key the track lacks, and that becomes the null
            // field in MediaInfo.
            return new MediaInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release throws IOException from API 29 on.
            }
        }
    }
}
