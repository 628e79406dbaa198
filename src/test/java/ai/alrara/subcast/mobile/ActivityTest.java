/*
 * Robolectric tests of MainActivity's start-up, incoming links, back handling, fullscreen and
 * theater mode, selection menu, permissions and lifecycle forwarding. They drive the activity
 * through AppTest's start, invoke, listen and answer helpers. Results are read from the window,
 * the shadowed WebView, PluginManager's static maps and the core's log lines under Rust.TAG. Page
 * answers are found as logged window["_id"](...) calls, so the ids checked here (1, 7) must match
 * those given to invoke or listen. WryActivity.firstCreateDone and PluginManager are static, so
 * their state is shared by every test in the process.
 */
package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alrara.subcast.mobileplugin.MobilePlugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class ActivityTest extends AppTest {
    @Test
    public void startPlacesTheWebViewAndLoadsThePlugin() {
        // Reset so that this start counts as a first create; the second start below must not start
        // the core again.
        WryActivity.firstCreateDone = false;
        start(null);
        // Start-up leaves the status bar transparent and sets the light-status flag, which means
        // dark status icons.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        RustWebView webView = activity.webView;
        // The WebView is the content frame's first child, runs JavaScript, loads the app's local
        // origin and exposes the SubcastAndroid bridge.
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://tauri.localhost/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("SubcastAndroid"));
        // The mobile plug-in is registered under "mobile" with its singleton, and this activity is
        // both current and tracked.
        assertSame(MobilePlugin.Companion.getInstance(), PluginManager.plugins.get("mobile").instance);
        assertSame(activity, PluginManager.currentActivity);
        assertTrue(PluginManager.activities.containsKey(activity));
        start(null);
        // A second start must not log "core started" again, so the count stays at one.
        assertEquals(1, ShadowLog.getLogsForTag(Rust.TAG).stream().filter(l -> l.msg.equals("core started")).count());
    }

    @Test
    public void sharedAndOpenedLinksReachThePage() throws Exception {
        // A VIEW intent given at launch is queued: the first takeIncomingUrls lists it last, and
        // the second returns an empty list, because taking the URLs drains the queue.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("podcast://feeds.example.org/show")));
        invoke("takeIncomingUrls", "{}");
        JSONArray urls = ((JSONObject) answer(1)).getJSONArray("urls");
        assertEquals("podcast://feeds.example.org/show", urls.get(urls.length() - 1));
        invoke("takeIncomingUrls", "{}");
        assertEquals(0, ((JSONObject) answer(1)).getJSONArray("urls").length());

        // Once a listener with handler 7 is registered, later intents arrive as incoming-url
        // events instead of being queued.
        listen("incoming-url", 7);
        Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  Listen: https://ex.org/feed.xml).\u3002 ");
        activity.onNewIntent(text);
        assertEquals("https://ex.org/feed.xml", ((JSONObject) answer(7)).get("url"));
        // Text without a link is passed on whole, and a stream extra is passed on as its URI
        // string.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here!"));
        assertEquals("no link here!", ((JSONObject) answer(7)).get("url"));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/shared.opml")));
        assertEquals("content://files/shared.opml", ((JSONObject) answer(7)).get("url"));
    }

    @Test
    public void backLeavesFullscreenFirstThenAsksThePage() {
        start(null);
        // The first back only leaves fullscreen and tells the page to turn theater mode off; the
        // page's back hook is not asked.
        activity.applyFullscreen(true);
        activity.onBackPressed();
        assertFalse(activity.fullscreen);
        assertEquals("window.__subcastTheater && window.__subcastTheater(false)",
            shadowOf(activity.webView).getLastEvaluatedJavascript());

        // The second back, now out of fullscreen, asks the page's __subcastBack hook and waits for
        // its answer.
        activity.onBackPressed();
        assertEquals("window.__subcastBack ? window.__subcastBack() : false",
            shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The answer "true" means the page handled back, so the task stays; the answer "null"
        // moves the task to the back.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void fullscreenAndTheaterFollowThePageAndCustomViews() {
        start(null);
        ((MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("SubcastAndroid"))
            .setFullscreen(true);
        // setFullscreen(true) through the bridge keeps the screen on, asks for sensor landscape
        // and lets the bars show on a swipe.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());

        WebChromeClient chrome = activity.webView.getWebChromeClient();
        // Hiding a custom view leaves fullscreen, releases the orientation and tells the page to
        // turn theater off.
        chrome.onHideCustomView();
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("window.__subcastTheater && window.__subcastTheater(false)",
            shadowOf(activity.webView).getLastEvaluatedJavascript());
        boolean[] hidden = {false};
        // Showing a custom view calls its hide callback at once, which sets hidden[0] here, yet
        // the activity still enters fullscreen and turns theater on.
        chrome.onShowCustomView(new android.view.View(activity), () -> hidden[0] = true);
        assertTrue(hidden[0]);
        assertTrue(activity.fullscreen);
        assertEquals("window.__subcastTheater && window.__subcastTheater(true)",
            shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void selectionMenuIsClearedUnlessEditing() {
        start(null);
        List<Menu> menus = new ArrayList<>();
        // Records every menu the WebView's action mode builds; the callback itself adds one "Copy"
        // item to each.
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add("Copy");
                menus.add(menu);
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {
            }
        };
        activity.webView.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // While the page is not editing, the activity empties the floating selection menu; after
        // setEditing(true) the added item stays.
        assertEquals(0, menus.get(0).size());
        ((MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("SubcastAndroid"))
            .setEditing(true);
        activity.webView.startActionMode(callback, ActionMode.TYPE_FLOATING);
        assertEquals(1, menus.get(1).size());
    }

    @Test
    public void permissionsAreDeclaredAndGranted() {
        start(null);
        // Before any grant, hasPermission reports POST_NOTIFICATIONS true and CAMERA false;
        // hasAllPermissions stays false until WAKE_LOCK is granted as well.
        assertTrue(PermissionHelper.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA));
        String[] both = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WAKE_LOCK};
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PermissionHelper.hasAllPermissions(activity, both));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        assertTrue(PermissionHelper.hasAllPermissions(activity, both));
    }

    /** Records the lifecycle callbacks that reach a plug-in. */
    public static final class Probe extends Plugin {
        /**
         * Callback names in arrival order, compared as a whole list below.
         */
        final List<String> seen = new ArrayList<>();

        public Probe(Activity activity) {
            super(activity);
        }

        @Override public void onNewIntent(Intent intent) { seen.add("intent"); }
        @Override public void onConfigurationChanged(Configuration configuration) { seen.add("configuration"); }
        @Override public void onPause() { seen.add("pause"); }
        @Override public void onResume() { seen.add("resume"); }
        @Override public void onRestart() { seen.add("restart"); }
        @Override public void onStop() { seen.add("stop"); }
        @Override public void onDestroy() { seen.add("destroy"); }
    }

    @Test
    public void lifecycleReachesPluginsAndDestroyedActivityLeavesTheManager() {
        // The first activity stays current; the second one, set up after it, goes through the
        // lifecycle steps and is then destroyed.
        MainActivity first = start(null);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        Probe probe = new Probe(second.get());
        // The probe is registered only after setup, so it records the steps from the first pause
        // onward and none of the creation callbacks.
        PluginManager.plugins.put("probe", new PluginHandle("probe", probe));
        second.pause().stop().restart().resume().newIntent(new Intent())
            .configurationChange(new Configuration()).pause().stop().destroy();
        // The probe is removed before the assertions, so a failing check cannot leave it in the
        // process-wide plug-in map for later tests.
        PluginManager.plugins.remove("probe");
        // Each controller step reaches the plug-in once and in order; the two pause/stop pairs
        // make nine entries in all.
        assertEquals(List.of("pause", "stop", "restart", "resume", "intent", "configuration", "pause", "stop", "destroy"),
            probe.seen);
        // Destroying the second activity removes it from the tracked activities and makes the
        // first one current again.
        assertFalse(PluginManager.activities.containsKey(second.get()));
        assertSame(first, PluginManager.currentActivity);
    }
}
