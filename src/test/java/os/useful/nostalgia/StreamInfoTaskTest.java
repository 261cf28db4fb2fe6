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
        String calls = "";
        String uri;
        int error;
        ShoutcastInfo info;

        @Override
        public void onError(String uri, int error) {
            calls += "error ";
            this.uri = uri;
            this.error = error;
        }

        @Override
        public void onInfo(ShoutcastInfo info) {
            calls += "info";
            this.info = info;
        }
    }

    private static Recorder query(String uri) throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    @Test
    public void readsTheStatusPageAndReportsBadAnswers() throws Exception {
        final String[] page = { "<html><body>12,1,40,100,9,128,Band - Song, live &amp; loud</body></html>" };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            // Only the server's status page answers; the stream's own path is not asked for.
            exchange.sendResponseHeaders("/7.html".equals(exchange.getRequestURI().getPath()) ? 200 : 404,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
        try {
            Recorder ok = query(uri);
            assertEquals("info", ok.calls);
            ShoutcastInfo info = ok.info;
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, live & loud", info.getSongTitle());

            // Not a status page: -1, then the dialog still opens with empty stream info.
            page[0] = "<html><body>Welcome</body></html>";
            Recorder notStatus = query(uri);
            assertEquals("error info", notStatus.calls);
            assertEquals(uri, notStatus.uri);
            assertEquals(-1, notStatus.error);
            assertSame(ShoutcastInfo.empty(), notStatus.info);

            // Seven fields, but the figures are not numbers: -3.
            page[0] = "<html><body>12,1,many,100,9,128,Song</body></html>";
            assertEquals(-3, query(uri).error);
        } finally {
            server.stop(0);
        }
        // No server any more: a passing fault, which the screen does not remember.
        Recorder down = query(uri);
        assertEquals("error info", down.calls);
        assertEquals(-2, down.error);
        assertSame(ShoutcastInfo.empty(), down.info);
    }
}
