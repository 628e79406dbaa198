package ai.alrara.subcast.mobile;

import android.os.Bundle;

import unnamed.ActivityRef;

/**
 * Hosts the WebView that the core builds for this activity.
 */
public abstract class WryActivity extends ActivityRef {
    /** Set once the process's first activity has been created. */
    static boolean firstCreateDone = false;

    public abstract boolean isLifecycleHandled();

    public void onWebViewCreate(RustWebView webView) {
    }

    public final void setWebView(RustWebView webView) {
        setContentView(webView);
        onWebViewCreate(webView);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!firstCreateDone) {
            firstCreateDone = true;
            WryLifecycleObserver.INSTANCE.onCreate(this);
        }
        Rust.create(this);
    }
}
