/*
 * Forwards Android lifecycle callbacks to every plugin in PluginManager.plugins, always after the
 * superclass method has run. onCreate registers the activity with PluginManager, and onDestroy
 * removes it from PluginManager.activities, so the two must pair for the shared activity map and
 * currentActivity to stay consistent. Configuration and intent callbacks hand the raw object to
 * plugins, while pause, resume, restart, stop and destroy pass this activity instead.
 */
package ai.alrara.subcast.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.ActivityRef;

public abstract class TauriActivity extends WryActivity {
    /**
     * Returns the shared PluginManager singleton. Plugin and activity state lives in its static
     * fields, not in this activity.
     */
    public final PluginManager getPluginManager() {
        return PluginManager.INSTANCE;
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration configuration) {
        // A null configuration throws NullPointerException before any plugin sees it.
        Objects.requireNonNull(configuration);
        super.onConfigurationChanged(configuration);
        // Plugins see the new configuration only after the superclass has applied it, in the map's
        // iteration order.
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.onConfigurationChanged(configuration);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registration follows super.onCreate, so PluginManager learns of an activity only after
        // its base creation has returned.
        PluginManager.registerActivity(this);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Plugins get the destroy callback before this activity leaves PluginManager.activities.
        super.onDestroy();
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.triggerOnDestroy$tauri_android_release(this);
        }
        PluginManager.activities.remove(this);
        // If this was the current activity, fall back to the first remaining one (or none).
        if (Objects.equals(PluginManager.currentActivity, this)) {
            Iterable iterableKeySet = PluginManager.activities.keySet();
            Object first = null;
            // Both branches take the first key of PluginManager.activities; an empty key set leaves
            // first null.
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
            // Stores the chosen key, or null when the map is empty after this removal.
            PluginManager.currentActivity = (ActivityRef) first;
        }
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        // A null intent throws NullPointerException.
        Objects.requireNonNull(intent);
        // A new intent reaches plugins after super.onNewIntent, in plugin map order.
        super.onNewIntent(intent);
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.onNewIntent(intent);
        }
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        // Plugins are notified after the superclass has run; restart, resume and stop keep the
        // same order.
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.triggerOnPause$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public final void onRestart() {
        super.onRestart();
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.triggerOnRestart$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.triggerOnResume$tauri_android_release(this);
        }
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.triggerOnStop$tauri_android_release(this);
        }
    }

    /**
     * Returns false; subclasses may override it, since the method is not final.
     */
    @Override // ai.alrara.subcast.mobile.WryActivity
    public boolean isLifecycleHandled() {
        return false;
    }
}
