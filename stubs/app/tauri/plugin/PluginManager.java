// Stand-in for Tauri's Android library (not served by any registry): the registry of activities and plug-ins.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ActivityRef;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    /** The registered activities, in the order they registered. */
    public static final Map<Activity, Boolean> b = new LinkedHashMap<>();
    /** The current activity. */
    public static ActivityRef c;
    /** The loaded plug-ins by name. */
    public static final Map<String, PluginHandle> d = new LinkedHashMap<>();

    public static void c(Activity activity) {
        b.put(activity, Boolean.TRUE);
        c = (ActivityRef) activity;
    }

    public void load(WebView webView, String name, Plugin plugin) {
        plugin.load(webView);
        d.put(name, new PluginHandle(name, plugin));
    }

    public void runCommand(String pluginName, String command, Invoke invoke) {
        PluginHandle handle = d.get(pluginName);
        if (handle == null) {
            invoke.reject("Plugin " + pluginName + " not found");
        } else {
            handle.invoke(command, invoke);
        }
    }
}
