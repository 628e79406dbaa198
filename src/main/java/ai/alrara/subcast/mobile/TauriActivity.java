package ai.alrara.subcast.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.List;

import unnamed.ActivityRef;
import unnamed.EqualityUtilsKt;

/**
 * Forwards each activity lifecycle callback to every PluginHandle, always after the superclass
 * callback has run.
 */
public abstract class TauriActivity extends WryActivity {
    public final PluginManager getPluginManager() {
        PluginManager pluginManager = PluginManager.a;
        return pluginManager;
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration configuration) {
        // getClass() throws NullPointerException on a null configuration before any plugin sees
        // it.
        configuration.getClass();
        super.onConfigurationChanged(configuration);
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.onConfigurationChanged(configuration);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PluginManager pluginManager = PluginManager.a;
        // Hands this activity to PluginManager only after super.onCreate, so setup has finished
        // first.
        PluginManager.c(this);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Plugins get the destroy callback before this activity leaves PluginManager.b.
        super.onDestroy();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnDestroy$tauri_android_release(this);
        }
        PluginManager.b.remove(this);
        // If this was the current activity, fall back to the first remaining one (or none).
        if (EqualityUtilsKt.areEqual(PluginManager.c, this)) {
            Iterable iterableKeySet = PluginManager.b.keySet();
            Object first = null;
            // Both branches take the first key of PluginManager.b; an empty key set leaves first
            // null.
            if (iterableKeySet instanceof List) {
                List list = (List) iterableKeySet;
                if (!list.isEmpty()) {
                    first = list.get(0);
                }
            } else {
                Iterator it2 = iterableKeySet.iterator();
                if (it2.hasNext()) {
                    first = it2.next();
                }
            }
            // Null when no activity remains.
            PluginManager.c = (ActivityRef) first;
        }
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        // getClass() throws NullPointerException on a null intent.
        intent.getClass();
        super.onNewIntent(intent);
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.onNewIntent(intent);
        }
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnPause$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public final void onRestart() {
        super.onRestart();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnRestart$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnResume$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
        Iterator it = PluginManager.d.values().iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).b.triggerOnStop$tauri_android_release(this);
        }
    }

    /**
     * Always false for this class.
     */
    @Override // ai.alrara.subcast.mobile.WryActivity
    public boolean isLifecycleHandled() {
        return false;
    }
}
