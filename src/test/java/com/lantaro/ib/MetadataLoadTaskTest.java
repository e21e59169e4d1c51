package com.lantaro.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {

    private HttpServer server;
    private volatile String page;
    private volatile String userAgent;
    private final List<String> calls = new ArrayList<>();
    private DownloadResult result;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String run(String body) throws Exception {
        page = body;
        calls.clear();
        String streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.AudioCallback() {
            @Override
            public void onMetadata(DownloadResult r) {
                calls.add("metadata");
                result = r;
            }

            @Override
            public void onError(String text, int code) {
                calls.add("error " + code + " " + text);
            }
        });
        task.execute(streamUri);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return streamUri;
    }

    @Test
    public void statusLineIsParsedFromTheHtmlPageOfTheStreamServer() throws Exception {
        run("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,32,2,128,Bach, Handel &amp; Co, Live</body></html>");
        assertEquals("[metadata]", calls.toString());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("the song title keeps its commas", "Bach, Handel & Co, Live", result.getTitle());
        assertEquals(true, userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void pageWithoutStatusLineOrErrorAnswerReportsItsCodeThenEmptyResult() throws Exception {
        String streamUri = run("<html><body>Welcome to the server, enjoy</body></html>");
        assertEquals("[error -3 " + streamUri + ", metadata]", calls.toString());
        assertSame(DownloadResult.empty(), result);

        run(null);
        assertEquals("[error -1 " + streamUri + ", metadata]", calls.toString());
        assertSame(DownloadResult.empty(), result);
    }
}
