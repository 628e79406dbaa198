package unnamed;

import android.webkit.ValueCallback;

import ai.alrara.subcast.mobile.MainActivity;

/** The page's answer to __subcastBack(): unless it handled back, the task moves to the back. */
public final class BackResultCallback implements ValueCallback<String> {
    public final int kind;
    public final MainActivity activity;

    public BackResultCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        if (!"true".equals(value)) {
            activity.moveTaskToBack(true);
        }
    }
}
