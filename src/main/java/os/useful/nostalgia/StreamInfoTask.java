/*
 * doInBackground derives the server's /7.html address from the stream uri and fetches it with a
 * browser user agent. readPage caps the page's length and parse splits it. Every failure leaves a
 * code in error and returns null. onPostExecute then reports either the info alone or the error
 * followed by empty info, so onInfo runs exactly once per finished task. The uri and error fields
 * carry state from the background thread to onPostExecute.
 */
package os.useful.nostalgia;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the Shoutcast status page (7.html) of a live stream's server and hands the figures to its
 * Callback on the UI thread. Run it with execute(streamUri).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Results of a StreamInfoTask, on the UI thread.
     */
    public interface Callback {
        /**
         * The query failed. error is -1 (no status page there) or -3 (a page in a bad format) for
         * answers that will not get better, -2 for a passing fault such as an I/O error. onInfo
         * follows with ShoutcastInfo.empty().
         *
         * @param uri the stream's uri the task was run with
         */
        void onError(String uri, int error);

        void onInfo(ShoutcastInfo shoutcastInfo);
    }

    static final int ERROR_NOT_STATUS_PAGE = -1;
    private static final int ERROR_IO = -2;
    static final int ERROR_BAD_FORMAT = -3;
    /**
     * Applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A status page is one short line; anything longer is something else, such as the stream.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Callback callback;
    /**
     * Set at the start of doInBackground and read in onPostExecute to name the stream in onError.
     */
    private String uri;
    /**
     * Written only on failure paths, so it is meaningful only when the result is null.
     */
    private int error;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first uri is used.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            // Keeps the scheme, host and port but drops the stream's path and query: a stream at
            // host:8000/live gives host:8000/7.html. getPort() is -1 when the uri has no port,
            // which URL takes as the protocol's default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the page to browsers and the audio stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a connection failure or timeout throws
            // IOException and gives ERROR_IO.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A server error may pass; any other answer means there is no status page.
                error = status >= 500 ? ERROR_IO : ERROR_NOT_STATUS_PAGE;
                return null;
            }
            String page = readPage(connection.getInputStream());
            // The body was too long to be a status page.
            if (page == null) {
                error = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            return parse(page);
        } catch (MalformedURLException e) {
            error = ERROR_NOT_STATUS_PAGE;
        } catch (IOException e) {
            error = ERROR_IO;
        } finally {
            // Releases the connection on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result means doInBackground failed, and error holds the reason.
        if (info != null) {
            callback.onInfo(info);
        } else {
            callback.onError(uri, error);
            // The dialog still opens, with the item's own text and no stream info.
            callback.onInfo(ShoutcastInfo.empty());
        }
    }

    /**
     * @return the page, or null when it is longer than a status page can be
     */
    private static String readPage(InputStream in) throws IOException {
        // Decodes the body as UTF-8 whatever charset the response declares.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
                // Checked after each chunk, so reading stops at most one 1024-char buffer past the
                // limit instead of draining an endless stream.
                if (page.length() > MAX_PAGE_CHARS)
                    return null;
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The page's text, once tags and entities are resolved, is currentListeners,streamStatus,
     * peakListeners,maxListeners,uniqueListeners,bitrate,songTitle; the title may hold commas.
     */
    private ShoutcastInfo parse(String page) {
        // fromHtml strips tags and resolves entities. The split limit of 7 leaves any further
        // commas in the last field: 12,1,40,100,9,128,Song, Live gives the title Song, Live.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than six commas means this is not the expected page.
        if (fields.length < 7) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        try {
            // A non-integer in any of the first six fields, such as 12a, gives ERROR_BAD_FORMAT.
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_FORMAT;
            return null;
        }
    }

    private static int number(String field) {
        // trim allows spaces around the number; an empty field throws NumberFormatException.
        return Integer.parseInt(field.trim());
    }
}
