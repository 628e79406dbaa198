package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alrara.subcast.mobileplugin.MobilePlugin;

import android.graphics.Color;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ActivityTest extends AppTest {
    @Test
    public void startPlacesTheWebViewAndLoadsThePlugin() {
        WryActivity.firstCreateDone = false;
        start(null);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        RustWebView webView = activity.webView;
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://tauri.localhost/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("SubcastAndroid"));
        assertSame(MobilePlugin.Companion.getInstance(), PluginManager.d.get("mobile").b);
        assertSame(activity, PluginManager.c);
        assertTrue(PluginManager.b.containsKey(activity));
        assertEquals(1, ShadowLog.getLogsForTag(Rust.TAG).stream().filter(l -> l.msg.equals("core started")).count());
    }
}
