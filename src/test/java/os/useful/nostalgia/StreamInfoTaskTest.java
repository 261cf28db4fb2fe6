/*
 * Runs StreamInfoTask directly against a loopback HTTP server and records its callbacks. It covers
 * two answers: error -3 for a status page whose figures are not all numbers, and error -2 for a
 * stopped server, followed by the shared empty ShoutcastInfo.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    private static class Recorder implements StreamInfoTask.Callback {
        /**
         * Callbacks append to calls in order, so "error info" shows that onError came before
         * onInfo.
         */
        String calls = "";
        int error;
        ShoutcastInfo info;

        @Override
        public void onError(String uri, int error) {
            calls += "error ";
            this.error = error;
        }

        @Override
        public void onInfo(ShoutcastInfo info) {
            calls += "info";
            this.info = info;
        }
    }

    /**
     * Waits up to 20 seconds for the background work, then idles the main looper so callbacks
     * posted there have run before the recorder is read.
     */
    private static Recorder query(String uri) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    /** The answers TrackInfoTest does not reach: figures that are not numbers, and no server. */
    @Test
    public void reportsFiguresThatAreNotNumbersAndAServerThatIsDown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The third figure is "many", so the figures cannot all be parsed as numbers.
            byte[] body = "<html><body>12,1,many,100,9,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
        try {
            assertEquals(-3, query(uri).error);
        } finally {
            server.stop(0);
        }
        // A passing fault, which the screen does not remember; the dialog still opens.
        Recorder down = query(uri);
        assertEquals("error info", down.calls);
        assertEquals(-2, down.error);
        assertSame(ShoutcastInfo.empty(), down.info);
    }
}
