/*
 * Connects a RustWebView's page to native code under the JavaScript name "ipc". When the AndroidX
 * web message listener feature is reported, the constructor registers an IpcMessageListener
 * through the WebView's provider boundary. Otherwise it exposes this object as a JavaScript
 * interface, whose postMessage forwards each non-null message to Rust.ipc with the WebView's id
 * and the client's ipcSource.
 */
package ai.alrara.subcast.mobile;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebMessageListenerAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import unnamed.IpcMessageListener;
import unnamed.WebViewCompatBridge;
import unnamed.WebViewProviderAdapter;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;

        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The single "*" entry accepts messages from pages of any origin.
            Set<String> allowedOrigins = Collections.singleton("*");
            IpcMessageListener listener = new IpcMessageListener(this);
            // If the compat check passed but the installed WebView lacks the feature, construction
            // fails here instead of taking the JavaScript-interface fallback.
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProviderAdapter provider = WebViewCompatBridge.providerFor(webView);
            String[] origins = allowedOrigins.toArray(new String[0]);
            WebViewProviderBoundaryInterface boundary = provider.boundary;
            WebMessageListenerAdapter handler = new WebMessageListenerAdapter(listener);
            boundary.addWebMessageListener("ipc", origins, BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(handler));
        } else {
            webView.addJavascriptInterface(this, "ipc");
        }
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // Null messages are dropped and never reach Rust.
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.ipcSource, message);
        }
    }

    public static final class Companion {
    }
}
