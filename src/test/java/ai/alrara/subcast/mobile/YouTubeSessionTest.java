/*
 * Drives the mobile plug-in's youTubeSession command through the app harness and checks the open,
 * close, unknown and download actions. Each call goes in as JSON through invoke, and the numbers
 * passed to answer or await pick out callbacks: 1 for the first command's result, 2 for the next
 * answer or a failure, and 9 for the youtube-session events subscribed with listen. The open test
 * plays the WebView's part by hand through Robolectric shadows. The download test serves files
 * from a local HTTP server and polls for the answer with await.
 */
package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alrara.subcast.mobileplugin.MobilePlugin;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class YouTubeSessionTest extends AppTest {
    @Test
    public void openLoadsThePageWithTheCookiesAndRunsTheScript() throws Exception {
        start(null);
        // Events named youtube-session go to handler 9, which is where the script's result arrives
        // further down.
        listen("youtube-session", 9);
        // PREF=hl=en has an '=' inside its value, so the cookie check below also covers a value
        // that itself contains '='.
        invoke("youTubeSession", "{action:'open',videoId:'abc123',cookieHeader:'SID=s1; PREF=hl=en',"
            + "script:'document.title',requestId:'r1'}");
        // open resolves at once with an empty object; the script's result comes later as an event,
        // not in this answer.
        assertEquals(0, ((JSONObject) answer(1)).length());
        WebView session = MobilePlugin.Companion.getInstance().getSessionWebView();
        assertEquals("https://www.youtube.com/watch?v=abc123", shadowOf(session).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("https://www.youtube.com");
        assertTrue(cookies.contains("SID=s1") && cookies.contains("PREF=hl=en"));

        // The WebView's part: the page finishes loading, then answers the script.
        assertNull(shadowOf(session).getLastEvaluatedJavascript());
        // Robolectric's WebView loads nothing, so the end of the load is signalled by hand; the
        // null check above shows the script is not run before this point.
        session.getWebViewClient().onPageFinished(session, "https://www.youtube.com/watch?v=abc123");
        assertEquals("document.title", shadowOf(session).getLastEvaluatedJavascript());
        // evaluateJavascript hands its callback a JSON-encoded value, so a string result arrives
        // with its quotes, as "\"A video\"".
        shadowOf(session).getLastEvaluatedJavascriptCallback().onReceiveValue("\"A video\"");
        // Rust.callback posts the event's evaluateJavascript to the main looper, so without idling
        // it answer(9) would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r1", ((JSONObject) answer(9)).get("requestId"));
        // The result is passed on as the raw JSON text, quotes included, not decoded.
        assertEquals("\"A video\"", ((JSONObject) answer(9)).get("result"));

        invoke("youTubeSession", "{action:'close'}");
        assertNull(MobilePlugin.Companion.getInstance().getSessionWebView());
        // close must both drop the plug-in's reference and destroy the WebView.
        assertTrue(shadowOf(session).wasDestroyCalled());
        invoke("youTubeSession", "{action:'rewind'}");
        // An unknown action is rejected, and its message is the second answer.
        assertEquals("Unknown youTubeSession action rewind", answer(2));
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 seconds, and then gives back whatever answer holds,
     * which may still be null.
     */
    private Object await(int callback) throws Exception {
        for (int i = 0; i < 200 && answer(callback) == null; i++) {
            Thread.sleep(20);
        }
        return answer(callback);
    }

    @Test
    public void downloadSavesTheFileWithTheCookies() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the base URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media", exchange -> {
            // The body echoes the Cookie header, so the saved file shows which cookies were sent;
            // a request without one gives "media for null".
            byte[] body = ("media for " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
            // Only paths ending in "ok" get 200; any other path under /media gets 404 with the
            // same kind of body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start(null);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
            File destination = new File(activity.getCacheDir(), "video.mp4");
            invoke("youTubeSession", new JSONObject().put("action", "download").put("url", base + "ok")
                .put("cookieHeader", "SID=s1").put("destination", destination.getPath()).toString());
            JSONObject done = (JSONObject) await(1);
            assertEquals("media for SID=s1", new String(Files.readAllBytes(destination.toPath())));
            // 16 is the length of "media for SID=s1": 10 characters of prefix plus 6 of cookie.
            assertEquals(16, done.getLong("bytes"));
            // No cookieHeader is sent, and the "gone" path makes the server answer 404.
            invoke("youTubeSession", new JSONObject().put("action", "download").put("url", base + "gone")
                .put("destination", destination.getPath()).toString());
            assertTrue(((String) await(2)).startsWith("HTTP 404"));
        } finally {
            // Stopping in finally frees the server even when an assertion above fails.
            server.stop(0);
        }
    }
}
