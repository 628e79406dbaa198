// Stand-in for Tauri's Android library (not served by any registry): the base of a plug-in. Events go to the
// handlers that the page registered with the built-in registerListener command.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import ai.alrara.subcast.mobile.Rust;
import app.tauri.annotation.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Plugin {
    protected final Activity activity;
    private WebView webView;
    private final Map<String, List<Long>> listeners = new HashMap<>();

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {
        this.webView = webView;
    }

    public final void trigger(String event, JSObject data) {
        List<Long> handlers;
        synchronized (listeners) {
            handlers = new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()));
        }
        for (long handler : handlers) {
            Rust.callback(webView, handler, data.toString());
        }
    }

    /**
     * Tauri's Plugin keeps Channel objects here and also has a removeListener command; this stub
     * stores bare handler ids that nothing removes, and trigger sends through Rust.callback.
     */
    @Command
    public final void registerListener(Invoke invoke) {
        synchronized (listeners) {
            listeners.computeIfAbsent(invoke.getArgs().optString("event"), k -> new ArrayList<>())
                .add(invoke.getArgs().optLong("handler"));
        }
        invoke.resolve();
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public final void triggerOnPause$tauri_android_release(Activity activity) {
        onPause();
    }

    public final void triggerOnResume$tauri_android_release(Activity activity) {
        onResume();
    }

    public final void triggerOnRestart$tauri_android_release(Activity activity) {
        onRestart();
    }

    public final void triggerOnStop$tauri_android_release(Activity activity) {
        onStop();
    }

    public final void triggerOnDestroy$tauri_android_release(Activity activity) {
        onDestroy();
    }
}
