package ai.alrara.subcast.mobile;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    /** The URL of the page being loaded: the source of the IPC messages it posts. */
    public volatile String ipcSource;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.ipcSource = url;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = Rust.handleRequest(((RustWebView) view).getWebViewId(), request);
        // The body of a 206 starts at the range's first byte, but the WebView skips to that byte itself.
        if (response != null && response.getStatusCode() == 206) {
            String range = response.getResponseHeaders().get("Content-Range");
            long start = Long.parseLong(range.substring("bytes ".length(), range.indexOf('-')));
            response.setData(new SkippedPrefixInputStream(start, response.getData()));
        }
        return response;
    }
}
