package unnamed;

import ai.alrara.subcast.mobile.MainActivity;

/** Kind 4: the deferred background resume, which keeps the WebView running while paused for the background. */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (kind == 4 && activity.pausedForBackground && activity.webView != null) {
            activity.webView.onResume();
            activity.webView.resumeTimers();
        }
    }
}
