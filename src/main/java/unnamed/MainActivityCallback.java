package unnamed;

import ai.alrara.subcast.mobile.MainActivity;

/** Kind 0: cancels the pending background resume on the UI thread. */
public final class MainActivityCallback implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.runOnUiThread(activity::cancelPendingBackground);
        }
    }
}
