/*
 * Each lookUp sets the status and page the server answers with, runs the task to completion and
 * idles the main looper so the listener is called. The test then reads the parsed TrackMetadata or
 * the error code and URI passed to onError.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * LiveStreamInfoTask against a SHOUTcast-like server on 127.0.0.1, which like the real one sends
 * its status page only to a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamInfoTaskTest {

    private HttpServer server;
    private String uri;
    /**
     * HTTP status and page body for the next request, set by lookUp before the task runs.
     */
    private int status;
    private String page;
    private TrackMetadata result;
    private String errorUri;
    private Integer errorCode;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other agent gets a fixed page with no comma list, so a request without a browser
            // agent cannot produce a status.
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? page
                    : "<html><body>SHOUTcast D.N.A.S. Status</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream URI; /7.html on the same host is the only path the server has a handler for.
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void lookUp(int httpStatus, String html) throws Exception {
        status = httpStatus;
        page = html;
        // Cleared so each lookUp's checks see only its own outcome; errorUri is not cleared and
        // keeps the last failing URI.
        result = null;
        errorCode = null;
        LiveStreamInfoTask task = new LiveStreamInfoTask(new ResultListenerHolder.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                result = metadata;
            }

            @Override
            public void onError(String failedUri, int code) {
                errorUri = failedUri;
                errorCode = code;
            }
        });
        // Waits up to 10 seconds for the background work; the listener runs only when the main
        // looper is idled next.
        task.execute(uri).get(10, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheStreamStatus() throws Exception {
        // The fields are read in order as current 12, status 1, peak 40, max 500, unique 9 and
        // bitrate 128; everything after the sixth comma, its commas included, is the song title.
        lookUp(200, "<html><body>12,1,40,500,9,128,Ghosts, Ghouls, and Goblins - Live</body></html>");
        assertNull(errorCode);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Ghosts, Ghouls, and Goblins - Live", result.getSongTitle());
    }

    @Test
    public void pagesWithoutAStatusGiveTheirErrorCodes() throws Exception {
        lookUp(200, "<html><body><h1>Welcome</h1></body></html>");
        // A 200 page without the comma list gives -1, and so does a 404.
        assertEquals(Integer.valueOf(-1), errorCode);
        assertEquals(uri, errorUri);
        lookUp(404, "<html><body>Not Found</body></html>");
        assertEquals(Integer.valueOf(-1), errorCode);
        // A non-number in the third field gives -3, and no result is delivered.
        lookUp(200, "<html><body>1,1,x,5,1,128,Song</body></html>");
        assertEquals(Integer.valueOf(-3), errorCode);
        assertNull(result);
    }
}
