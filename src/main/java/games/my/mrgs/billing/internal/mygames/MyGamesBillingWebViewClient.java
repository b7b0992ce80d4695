/*
 * Watches a billing WebView's loads and reports problems through Listener. The resource
 * onReceivedError stores the latest error code and description; when a page becomes visible,
 * reportPageErrors reads the page body with JavaScript and, if it contains "net::ERR", passes the
 * stored error to onLoadError. shouldOverrideUrlLoading keeps the two 400-page addresses and any
 * URL containing QR_HOST out of the WebView and reports them instead. The stored error is shared
 * between these callbacks, is replaced by each new error and is never cleared.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;

final class MyGamesBillingWebViewClient extends WebViewClient {

    private static final String UNKNOWN = "unknown";
    private static final String PRODUCTION_400_URL = "https://billing.example/pub/400.html";
    private static final String DEV_400_URL = "https://billing-dev.example/pub/400.html";
    private static final String ERROR_PREFIX = "net::ERR";
    private static final String QR_HOST = "qr.nspk.ru";
    private final Listener listener;

    /**
     * Null until the first error; reportPageErrors substitutes Integer.MIN_VALUE and "unknown".
     */
    private Integer errorCode = null;
    private String errorDescription = null;

    MyGamesBillingWebViewClient(Listener l) {
        listener = l;
    }

    private void recordError(int errorCode, String errorDescription, String failingUrl) {
        final String record = "errorCode: " + errorCode + ", errorDescription: "
                +errorDescription + ", failingUrl: " + failingUrl;
        MRGSLog.d("MyGamesBillingWebViewClient#onReceivedError, code: " + record);
        this.errorCode = errorCode;
        // The stored text also carries the URL, e.g. "errorDescription: X, failingUrl: Y".
        this.errorDescription = "errorDescription: " + errorDescription + ", failingUrl: " + failingUrl;
    }

    // Reports the last recorded load error if the rendered page shows a network error.
    private void reportPageErrors(WebView view) {
        try {
            // The callback gets the script result as a JSON-encoded string, so the prefix check
            // matches text inside the quoted HTML.
            view.evaluateJavascript("(function() { return document.body.innerHTML; })();", html -> {
                if (html.contains(MyGamesBillingWebViewClient.ERROR_PREFIX)) {
                    // The last recorded error is used, which may come from an earlier load than
                    // the page now shown.
                    final int errorCode = this.errorCode != null ? this.errorCode : Integer.MIN_VALUE;
                    final String errorDescription = this.errorDescription != null ? this.errorDescription : UNKNOWN;
                    listener.onLoadError(errorCode, errorDescription);
                }
            });
        } catch (Throwable t) {
            // Anything thrown while starting the script is logged and not rethrown.
            MRGSLog.error("MyGamesBillingWebViewClient#evaluateJavascript failed, cause: ", t);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Only views still attached to a window have their page checked.
        if (view != null && view.isAttachedToWindow()) {
            reportPageErrors(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Each missing part becomes Integer.MIN_VALUE or "unknown", so recordError never gets
        // nulls.
        int errorCode = error != null ? error.getErrorCode() : Integer.MIN_VALUE;
        CharSequence errorDescription = error != null ? error.getDescription() : UNKNOWN;
        String description = errorDescription != null ? errorDescription.toString() : UNKNOWN;
        Uri uri = request != null ? request.getUrl() : null;
        String failingUrl = uri != null ? uri.toString() : UNKNOWN;
        recordError(errorCode, description, failingUrl);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // error must be non-null here. The superclass default cancels the load.
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Prefix matching still catches these pages when a query string follows; returning true
        // keeps the WebView from loading them.
        if (url != null && (url.startsWith(PRODUCTION_400_URL) || url.startsWith(DEV_400_URL))) {
            listener.onErrorPageReached();
            return true;
        }
        // Matches the host text anywhere in the URL, and the listener opens the link instead of
        // the WebView.
        if (url != null && url.contains(QR_HOST)) {
            listener.onQrLinkOpened(url);
            return true;
        }
        // Every other URL is loaded by the WebView itself.
        return false;
    }

    interface Listener {
        void onErrorPageReached();
        void onLoadError(int errorCode, CharSequence description);
        void onQrLinkOpened(String href);
    }
}
