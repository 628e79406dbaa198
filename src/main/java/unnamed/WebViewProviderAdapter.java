/*
 * Holds a WebView provider's boundary interface in a public final field and has no behavior of its
 * own.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderAdapter {
    public final WebViewProviderBoundaryInterface boundary;

    public WebViewProviderAdapter(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
