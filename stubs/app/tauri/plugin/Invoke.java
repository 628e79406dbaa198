// Stand-in for Tauri's Android library (not served by any registry): one call of a plug-in command; its answer
// goes back into the page through the core.
package app.tauri.plugin;

import android.webkit.WebView;

import ai.alrara.subcast.mobile.Rust;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public final class Invoke {
    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final WebView webView;
    private final long callback;
    private final long error;
    private final JSObject args;

    public Invoke(WebView webView, long callback, long error, JSObject args) {
        this.webView = webView;
        this.callback = callback;
        this.error = error;
        this.args = args;
    }

    public JSObject getArgs() {
        return args;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args.toString(), type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid arguments: " + e.getMessage(), e);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        Rust.callback(webView, callback, data.toString());
    }

    /**
     * Tauri's Invoke rejects with an object holding the text under "message"; this stub passes
     * only the quoted string to the error callback.
     */
    public void reject(String message) {
        Rust.callback(webView, error, JSONObject.quote(message));
    }
}
