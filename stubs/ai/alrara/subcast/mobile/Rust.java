// Stand-in for the app's native core (Rust, loaded from a .so in a real build). It does the core's part and no more:
// creates the activity's WebView, its client and its Ipc, registers the app's plug-in, runs IPC messages as plug-in
// commands and sends their answers into the page, and answers the asset protocol from local files.
package ai.alrara.subcast.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every WebView made by create in one static map, keyed by an id built from the map's size,
 * so create must run before ipc can look up that WebView by id. ipc parses a message into an
 * Invoke and passes it to PluginManager. callback writes each script to the log under TAG before
 * posting it to the main looper, and the tests read those log lines as what the page received.
 * handleRequest answers with the whole file (200) or with a byte range (206).
 */
public final class Rust {
    public static final String TAG = "Rust";
    private static final Map<String, RustWebView> webViews = new HashMap<>();

    public static void onFirstActivityCreate() {
        Log.i(TAG, "first activity created");
    }

    public static void onFirstActivityCreateWry() {
        Log.i(TAG, "core started");
    }

    public static void create(WryActivity activity) {
        String id = "webview-" + webViews.size();
        RustWebView webView = new RustWebView(activity, id);
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        new Ipc(webView, client);
        webViews.put(id, webView);
        try {
            Plugin plugin = (Plugin) Class.forName("ai.alrara.subcast.mobileplugin.MobilePlugin")
                .getConstructor(Activity.class).newInstance(activity);
            PluginManager.INSTANCE.load(webView, "mobile", plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.setWebView(webView);
        webView.loadUrl("http://tauri.localhost/");
    }

    /** Runs {"cmd":"plugin:NAME|COMMAND","callback":N,"error":M,"payload":{...}} as a plug-in command. */
    public static void ipc(String webViewId, String source, String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject payload = json.optJSONObject("payload");
            Invoke invoke = new Invoke(webViews.get(webViewId), json.getLong("callback"), json.getLong("error"),
                new JSObject(payload == null ? "{}" : payload.toString()));
            String cmd = json.getString("cmd");
            int bar = cmd.indexOf('|');
            if (!cmd.startsWith("plugin:") || bar < 0) {
                invoke.reject("Unknown command " + cmd);
            } else {
                PluginManager.INSTANCE.runCommand(cmd.substring("plugin:".length(), bar), cmd.substring(bar + 1), invoke);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Malformed IPC message from " + source + ": " + message, e);
        }
    }

    /** Sends a value to the page's callback `window["_" + id]`. */
    public static void callback(WebView webView, long id, String json) {
        String script = "window[\"_" + id + "\"](" + json + ")";
        Log.i(TAG, script);
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }

    /** The asset protocol: http://asset.localhost/PERCENT-ENCODED-ABSOLUTE-PATH, with byte ranges. */
    public static WebResourceResponse handleRequest(String webViewId, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"asset.localhost".equals(url.getHost())) {
            return null;
        }
        File file = new File(url.getPath());
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        mime = mime == null ? "application/octet-stream" : mime;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        try {
            InputStream body = new FileInputStream(file);
            long length = file.length();
            String range = request.getRequestHeaders().get("Range");
            Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            if (!matcher.matches()) {
                headers.put("Content-Length", String.valueOf(length));
                return new WebResourceResponse(mime, null, 200, "OK", headers, body);
            }
            long start = Long.parseLong(matcher.group(1));
            long end = matcher.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(matcher.group(2)), length - 1);
            body.skip(start);
            long count = Math.max(0, end - start + 1);
            // A range that runs to the end streams the file; a bounded one is cut out of it.
            InputStream part = end == length - 1 ? body : new ByteArrayInputStream(body.readNBytes((int) count));
            if (part != body) {
                body.close();
            }
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            headers.put("Content-Length", String.valueOf(count));
            return new WebResourceResponse(mime, null, 206, "Partial Content", headers, part);
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers,
                new ByteArrayInputStream(new byte[0]));
        }
    }
}
