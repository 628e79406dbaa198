/*
 * Forwards every web message posted to the WebView into the given Ipc as its string data. The
 * frame, the origin and the reply proxy are all ignored.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import ai.alrara.subcast.mobile.Ipc;

public final class IpcMessageListener implements WebViewCompat.WebMessageListener {
    /**
     * This Ipc receives each posted message for as long as the listener lives.
     */
    public final Ipc ipc;

    public IpcMessageListener(Ipc ipc) {
        this.ipc = ipc;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                              JavaScriptReplyProxy replyProxy) {
        ipc.postMessage(message.getData());
    }
}
