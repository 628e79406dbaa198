/*
 * Wraps the provider that the WebView glue factory creates for a WebView in a
 * WebViewProviderAdapter.
 */
package unnamed;

import android.webkit.WebView;

import androidx.webkit.internal.WebViewGlueCommunicator;

public final class WebViewCompatBridge {
    public static WebViewProviderAdapter providerFor(WebView webView) {
        return new WebViewProviderAdapter(WebViewGlueCommunicator.getFactory().createWebView(webView));
    }
}
