// Stand-in for Tauri's Android library (not served by any registry): the registry of activities and plug-ins.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ActivityRef;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    /** The registered activities, in the order they registered. */
    public static final Map<Activity, Boolean> activities = new LinkedHashMap<>();
    /** The current activity. */
    public static ActivityRef currentActivity;
    /** The loaded plug-ins by name. */
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    public static void registerActivity(Activity activity) {
        activities.put(activity, Boolean.TRUE);
        currentActivity = (ActivityRef) activity;
    }

    public void load(WebView webView, String name, Plugin plugin) {
        plugin.load(webView);
        plugins.put(name, new PluginHandle(name, plugin));
    }

    public void runCommand(String pluginName, String command, Invoke invoke) {
        PluginHandle handle = plugins.get(pluginName);
        if (handle == null) {
            invoke.reject("Plugin " + pluginName + " not found");
        } else {
            handle.invoke(command, invoke);
        }
    }
}
