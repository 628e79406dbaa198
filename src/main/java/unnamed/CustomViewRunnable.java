/*
 * Switches the activity's fullscreen and then tells the page; the page call is guarded, so a page
 * without __subcastTheater ignores it.
 */
package unnamed;

import ai.alrara.subcast.mobile.MainActivity;
import ai.alrara.subcast.mobile.RustWebView;

/** Enters (1) or leaves (0) fullscreen and tells the page's theater mode. */
public final class CustomViewRunnable implements Runnable {
    public final MainActivity activity;
    public final RustWebView webView;
    public final int enter;

    public CustomViewRunnable(MainActivity activity, RustWebView webView, int enter) {
        this.activity = activity;
        this.webView = webView;
        this.enter = enter;
    }

    @Override
    public void run() {
        activity.applyFullscreen(enter == 1);
        // The boolean is written into the script as true or false, e.g. entering runs
        // window.__subcastTheater(true).
        webView.evaluateJavascript("window.__subcastTheater && window.__subcastTheater(" + (enter == 1) + ")", null);
    }
}
