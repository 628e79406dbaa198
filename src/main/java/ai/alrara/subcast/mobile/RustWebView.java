package ai.alrara.subcast.mobile;

import android.content.Context;
import android.view.ActionMode;
import android.webkit.WebView;

public class RustWebView extends WebView {
    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * The text-selection toolbar starts here. The window builds a floating mode from the callback it was handed,
     * not from what the activity's onWindowStartingActionMode returns, so the activity wraps it here.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        Context context = getContext();
        return super.startActionMode(
            context instanceof MainActivity ? ((MainActivity) context).wrapActionCallback(callback) : callback, type);
    }

    public final String getWebViewId() {
        return this.webViewId;
    }
}
