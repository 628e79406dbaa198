/*
 * Tests the ipc JavaScript interface and the WebView client's request handling. The ipc part
 * covers how mobile plug-in commands are answered on their callback or error ids and how unknown
 * commands and plug-ins fail. The request part covers how local files are served at
 * asset.localhost, with or without a byte range, while other hosts are left alone.
 */
package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class IpcTest extends AppTest {
    @Test
    public void messageRunsACommandAndAnswersThePage() throws Exception {
        start(null);
        invoke("takeIncomingUrls", "{}");
        assertTrue(((JSONObject) answer(1)).has("urls"));
        // An unknown command fails on id 2 with its name in the message, and a null session fails
        // argument parsing.
        invoke("noSuchCommand", "{}");
        assertTrue(((String) answer(2)).contains("noSuchCommand"));
        invoke("podcastAudio", "{\"session\":null}");
        assertTrue(((String) answer(2)).startsWith("Invalid arguments"));
        ((Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc"))
            .postMessage("{\"cmd\":\"plugin:other|x\",\"callback\":3,\"error\":4,\"payload\":{}}");
        // A message for an unregistered plug-in fails on its own error id, 4, and callback 3 is
        // never answered.
        assertEquals("Plugin other not found", answer(4));
        assertNull(answer(3));
    }

    /**
     * A minimal GET request for a sub-resource with the given headers, enough for
     * shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void rangedAssetRequestGivesTheBytesAfterTheWebViewsSkip() throws Exception {
        start(null);
        File file = new File(activity.getCacheDir(), "an episode.mp3");
        // Byte i holds the value i, so every value read also shows its offset.
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        // Uri.encode escapes the slashes and the space, so the whole absolute path goes in as one
        // segment.
        String url = "http://asset.localhost/" + Uri.encode(file.getAbsolutePath());
        WebResourceResponse response = activity.webView.getWebViewClient()
            .shouldInterceptRequest(activity.webView, request(url, Map.of("Range", "bytes=40-49")));
        // Range 40-49 gives status 206 and the header 40-49 of 100, but the body starts at offset
        // 0: once the WebView's own skip of 40, byte 40 comes next and nine more bytes up to 49
        // remain.
        assertEquals(206, response.getStatusCode());
        assertEquals("bytes 40-49/100", response.getResponseHeaders().get("Content-Range"));
        InputStream body = response.getData();
        assertEquals(40, body.skip(40));
        assertEquals(40, body.read());
        byte[] rest = new byte[20];
        assertEquals(9, body.read(rest, 0, 20));
        assertEquals(49, rest[8]);

        response = activity.webView.getWebViewClient()
            .shouldInterceptRequest(activity.webView, request(url, Map.of()));
        // Without a Range header all 100 bytes come back with status 200, and a URL on another
        // host is not intercepted.
        assertEquals(200, response.getStatusCode());
        assertEquals(100, response.getData().readAllBytes().length);
        assertNull(activity.webView.getWebViewClient()
            .shouldInterceptRequest(activity.webView, request("https://example.org/x", Map.of())));
    }
}
