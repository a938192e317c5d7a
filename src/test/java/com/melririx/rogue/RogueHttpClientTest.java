/*
 * Runs RogueHttpClient against a local HttpServer whose handler, answer, records the request
 * headers and body and replies by path: gzip-encoded, with cookies, slow in two parts, 404, or
 * plain "board <path>". Each test starts a request with perform, and finish then polls the client
 * status while idling the main looper. The tests cover sent headers, gzip decoding, POST bodies,
 * saving to a file, error results, aborting with Shutdown, and the shared cookie store saved to
 * and read back from Data/Cookies.txt.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melririx.backgammon_thd_free.Backgammon;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine's HTTP requests against a server on 127.0.0.1, and their cookies. */
@RunWith(RobolectricTestRunner.class)
public class RogueHttpClientTest {
    private ActivityController<Backgammon> game;
    private HttpServer server;
    /**
     * Volatile because answer writes these fields on the server's thread while the test reads them
     * on its own.
     */
    private volatile Headers requestHeaders;
    private volatile byte[] requestBody;
    /**
     * Lets the test wait until /slow has sent its first part, so that Shutdown comes mid-response.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Released by the test after Shutdown so /slow can send its second part; answer waits at most
     * five seconds for it.
     */
    private final CountDownLatch rest = new CountDownLatch(1);

    @Before
    public void start() throws IOException {
        // The engine runs inside the game's activity.
        game = Robolectric.buildActivity(Backgammon.class).setup();
        // Port 0 makes the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // No executor is set, so the server's own thread runs answer, off the test thread.
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        game.destroy();
    }

    private void answer(HttpExchange exchange) throws IOException {
        requestHeaders = exchange.getRequestHeaders();
        requestBody = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        // The reply names the path, e.g. /gzip gives "board /gzip", so each test can tell which
        // branch answered.
        byte[] body = ("board " + path).getBytes();
        Headers headers = exchange.getResponseHeaders();
        headers.add("X-Game", "backgammon");
        if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            headers.add("Content-Encoding", "gzip");
        } else if (path.equals("/login")) {
            headers.add("Set-Cookie", "player=ann; Expires=Fri, 31-Dec-2100 23:59:59 GMT; Path=/");
            headers.add("Set-Cookie", "visit=1; Path=/");
        } else if (path.equals("/slow")) {
            // A length of 0 selects chunked transfer, so the body can go out in two parts of
            // unknown total length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Flushed so the client receives the first part before the test calls Shutdown.
            out.flush();
            firstPartSent.countDown();
            try {
                rest.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body);
            exchange.close();
            return;
        }
        // Passing body.length sends a fixed-length reply; only /missing gets 404.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static RogueHttpClient perform(String method, String url, String filePath, boolean bSaveData, byte[] post) {
        RogueHttpClient client = new RogueHttpClient();
        // GameBoundary becomes the multipart boundary of a POST, and the JSON string lists extra
        // request headers, as the server-side checks show.
        client.Perform(url, method, filePath, "GameBoundary", bSaveData, post,
                "{\"Accept\": \"application/json\", \"X-Match\": \"7\"}", "BackgammonEngine/1.0");
        return client;
    }

    // The result is set once the background request ends, and again on the main thread.
    private static RogueHttpClient finish(RogueHttpClient client) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about five seconds, then returns whatever status the
        // client has. Idling the main looper runs the main-thread step that sets the final result.
        for (int n = 0; n < 500 && client.m_nStatus != RogueHttpClient.STATUS_SUCCESSFUL
                && client.m_nStatus != RogueHttpClient.STATUS_ERROR; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return client;
    }

    @Test
    public void getSendsHeadersAndReadsGzippedAnswer() throws Exception {
        RogueHttpClient client = finish(perform("GET", url("/gzip"), "", false, null));

        assertEquals("application/json", requestHeaders.getFirst("Accept"));
        assertEquals("7", requestHeaders.getFirst("X-Match"));
        assertEquals("BackgammonEngine/1.0", requestHeaders.getFirst("User-Agent"));
        // The client asks for gzip itself, since the JSON given to perform contains no such
        // header.
        assertEquals("gzip", requestHeaders.getFirst("Accept-Encoding"));
        assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, client.m_nStatus);
        assertEquals(200, client.m_nHttpStatus);
        assertEquals("board /gzip", new String(client.m_pData, 0, client.m_nDataLen));
        // The server's Headers class normalises X-Game to X-game, so the check uses that spelling.
        assertTrue(client.m_strHeaders, client.m_strHeaders.contains("X-game: backgammon"));
    }

    @Test
    public void postFileAndErrorResults() throws Exception {
        RogueHttpClient post = finish(perform("POST", url("/scores"), "", false, "score=3".getBytes()));
        assertEquals(RogueHttpClient.STATUS_SUCCESSFUL, post.m_nStatus);
        // The POST body is sent under a multipart content type carrying the given boundary, yet
        // the bytes arrive unchanged.
        assertEquals("multipart/form-data; boundary=GameBoundary", requestHeaders.getFirst("Content-Type"));
        assertArrayEquals("score=3".getBytes(), requestBody);

        File file = File.createTempFile("board", ".txt");
        RogueHttpClient toFile = finish(perform("GET", url("/file"), file.getPath(), false, null));
        assertEquals("board /file", new String(Files.readAllBytes(file.toPath())));
        // With bSaveData false and a file path, the answer goes only to the file and m_pData stays
        // null; with true it goes to both.
        assertNull(toFile.m_pData);
        RogueHttpClient toFileAndData = finish(perform("GET", url("/file"), file.getPath(), true, null));
        assertEquals("board /file", new String(toFileAndData.m_pData, 0, toFileAndData.m_nDataLen));

        RogueHttpClient missing = finish(perform("GET", url("/missing"), "", false, null));
        assertEquals(RogueHttpClient.STATUS_ERROR, missing.m_nStatus);
        assertEquals(404, missing.m_nHttpStatus);
        // A completed reply with status 404 still ends as an error, with the code in the message.
        assertEquals("HTTP 404", missing.m_strError);

        RogueHttpClient refused = finish(perform("GET", "http://127.0.0.1:1/", "", false, null));
        assertEquals(RogueHttpClient.STATUS_ERROR, refused.m_nStatus);
        assertTrue(refused.m_strError, refused.m_strError.contains("refused"));
    }

    @Test
    public void shutdownAbortsTheRequest() throws Exception {
        RogueHttpClient client = perform("GET", url("/slow"), "", false, null);
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        // Called while the server waits on rest, so the abort falls in the middle of the body.
        client.Shutdown();
        rest.countDown();
        finish(client);

        assertEquals(RogueHttpClient.STATUS_ERROR, client.m_nStatus);
        assertEquals("Aborted", client.m_strError);
        assertNull(client.m_pData);
    }

    @Test
    public void cookiesAreSentBackAndKeptAcrossRuns() throws Exception {
        // /login sets one cookie with an expiry and one session cookie, and the next request must
        // send both back.
        finish(perform("GET", url("/login"), "", false, null));
        finish(perform("GET", url("/scores"), "", false, null));
        String sent = requestHeaders.getFirst("Cookie");
        assertTrue(sent, sent.contains("player=ann") && sent.contains("visit=1"));

        // Every request shares one store, whose file is in the Data folder of the run that made it.
        Field shared = RogueHttpClient.class.getDeclaredField("s_pCookieStore");
        // setAccessible lets the test read the static field whatever its declared access.
        shared.setAccessible(true);
        File cookies = new File(((RogueCookieStore) shared.get(null)).m_strCookiePath);
        assertTrue(cookies.getPath(), cookies.getPath().endsWith("/Data/Cookies.txt"));

        // The next run reads the file back; the session cookie has no expiry and is dropped.
        File next = new File(game.get().getApplicationInfo().dataDir, "Data/Cookies.txt");
        // Copied into the current Data folder, where a newly created RogueCookieStore reads its
        // file.
        Files.copy(cookies.toPath(), next.toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<String> kept = new ArrayList<String>();
        for (Cookie cookie : new RogueCookieStore().getCookies())
            kept.add(cookie.getName() + "=" + cookie.getValue());
        assertTrue(kept.toString(), kept.contains("player=ann") && !kept.contains("visit=1"));
    }

    @Test
    public void cookiesPastOneFileBlockAreAllReadBack() {
        RogueCookieStore store = new RogueCookieStore();
        // Twenty cookies with 100-character values, each expiring 86400000 ms (one day) ahead so
        // none is dropped on reading; a second store must read all twenty back.
        for (int n = 0; n < 20; n++) {
            BasicClientCookie cookie = new BasicClientCookie("c" + n, "x".repeat(100));
            cookie.setExpiryDate(new Date(System.currentTimeMillis() + 86400000L));
            store.addCookie(cookie);
        }
        assertEquals(20, new RogueCookieStore().getCookies().size());
    }
}
