/*
 * Robolectric tests for ShoutcastInfoTask: given a live-stream item on a local server, the task
 * fetches the server's /7.html status page and hands the parsed ShoutcastInfo, along with the same
 * item, to an OnTrackInfoListener. The server answers as a Shoutcast server does, with the page
 * only for a User-Agent containing Mozilla and raw stream bytes otherwise, so the parse test
 * passes only if the task asks as a browser. lookUp starts the task, waits up to ten seconds for
 * its background work, then idles the main looper so that the listener callback runs before the
 * assertions.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    /** Body of /7.html; null answers 404. */
    private volatile String page;
    private AudioItem reportedItem;
    private ShoutcastInfo reportedInfo;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Like a Shoutcast server: only browsers get the page, others get the stream
                String body = (agent != null && agent.contains("Mozilla")) ? page : "\u00ff\u00fbstream";
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = body.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task for a stream on the test server as the activity does; returns its result. */
    private ShoutcastInfo lookUp() throws Exception {
        // The stream's path is /live/stream; while the server answers only /7.html, so a result
        // proves the page was requested at the stream's host and port.
        final AudioItem stream = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/live/stream;",
                "Radio", "", AudioItem.TrackType.LIVE_STREAM);
        // Cleared so that the assertSame below fails if the listener was never called.
        reportedItem = null;
        ShoutcastInfoTask task = new ShoutcastInfoTask(new OnTrackInfoListener() {
            @Override
            public AudioItem getTrackItem() {
                return stream;
            }

            @Override
            public void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
                reportedItem = item;
                reportedInfo = trackInfo;
            }
        });
        task.execute(stream.uri);
        task.get(10, TimeUnit.SECONDS);
        // get only waits for the background work; idling the main looper delivers the result to
        // setTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(stream, reportedItem);
        return reportedInfo;
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // The body holds seven comma-separated fields; the title after the sixth comma contains a
        // comma of its own and an é, so it must be kept whole and decoded as UTF-8.
        page = "<HTML><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"></head>"
                + "<body>12,1,30,100,9,128,Artiste - Chanson, été 2</body></html>";
        ShoutcastInfo info = lookUp();
        // Fields map in order: current listeners, server status, peak, max, unique listeners,
        // bitrate, then the song title.
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artiste - Chanson, été 2", info.getSongTitle());
    }

    @Test
    public void unreadablePageGivesNull() throws Exception {
        // Both a 404 and a page without the comma-separated list must give a null result.
        page = null;
        assertNull(lookUp());
        page = "<html><body>Server is down</body></html>";
        assertNull(lookUp());
    }
}
