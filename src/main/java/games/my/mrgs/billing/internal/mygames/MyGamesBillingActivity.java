/*
 * Runs one MyGames purchase page and turns its outcome into a single listener callback. start puts
 * the listener in a static field and launches the activity with the URL and a product bundle.
 * onCreate either handles its own intent as a returning deep link, opens the URL in the browser,
 * or loads it in a JavaScript-enabled WebView. Results arrive through the page's purchaseResult
 * call, a deep link in onCreate or onNewIntent, or a WebView client error, and each path ends in
 * deliver. The delivered flag and the cleared static listener let only the first outcome through,
 * and onDestroy reports code 1 if none came.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows the MyGames billing page in a WebView, or in the browser in browser mode. The page's
 * result comes back as a deep link to BillingHelper.getDeeplink() (or, in the WebView, through
 * MRGSBilling.purchaseResult) and reaches the listener as a billing result with the purchase.
 */
public final class MyGamesBillingActivity extends Activity implements MyGamesBillingWebViewClient.Listener {

    private static final String URL_KEY = "url";
    private static final String PRODUCT_DATA_KEY = "product_data";
    private static final String BROWSER_MODE_KEY = "browser_mode";
    /**
     * Static so the activity instance, which the system creates, can reach the listener that start
     * received; deliver reads it and clears it.
     */
    private static PurchasesListener listener;
    private Bundle productData;
    /**
     * Set by the first deliver call; any later result is dropped, including the one onDestroy
     * would send.
     */
    private boolean delivered;

    public interface PurchasesListener {
        void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases);
    }

    /**
     * One purchase at a time: a later start replaces the listener of an earlier one.
     */
    public static void start(@NonNull Context context, @NonNull String url, @NonNull String productId,
                             @Nullable String developerPayload, boolean browserMode, @NonNull PurchasesListener l) {
        // The listener is stored before the activity is launched, so it is in place by the time
        // onCreate runs.
        listener = l;
        final Bundle data = new Bundle();
        data.putString("product_id", productId);
        data.putString("developer_payload", developerPayload);
        // FLAG_ACTIVITY_NEW_TASK lets start work from a non-activity context such as the
        // application.
        context.startActivity(new Intent(context, MyGamesBillingActivity.class)
                .putExtra(URL_KEY, url)
                .putExtra(PRODUCT_DATA_KEY, data)
                .putExtra(BROWSER_MODE_KEY, browserMode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty bundle, so onPageResult can still add the token and build the
        // purchase JSON when the extra is missing.
        productData = getIntent().getBundleExtra(PRODUCT_DATA_KEY);
        if (productData == null) {
            productData = new Bundle();
        }
        // An intent that is itself the return deep link ends the flow at once, without loading any
        // page.
        if (handleDeeplink(getIntent())) {
            return;
        }
        final String url = getIntent().getStringExtra(URL_KEY);
        // In browser mode the activity only opens the URL and waits, so the result has to come
        // back as a deep link through onNewIntent or a new onCreate.
        if (getIntent().getBooleanExtra(BROWSER_MODE_KEY, false)) {
            openInBrowser(url);
        } else {
            final WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new MyGamesBillingWebViewClient(this));
            // Exposes purchaseResult to the page's JavaScript as MRGSBilling.purchaseResult.
            webView.addJavascriptInterface(this, "MRGSBilling");
            setContentView(webView);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The return value is ignored, so an intent that is not the deep link leaves the activity
        // as it is.
        handleDeeplink(intent);
    }

    @Override
    protected void onDestroy() {
        // Closing the activity without any result, for example with Back, reports response code 1
        // with an empty message.
        if (!delivered) {
            deliver(result(1, ""));
        }
        super.onDestroy();
    }

    /**
     * The page's result carries its own market purchase token, which the purchase keeps.
     */
    @JavascriptInterface
    public void purchaseResult(String purchaseResult) {
        // A result that is not a JSON object throws and leaves token null; a JSON object without
        // the key also gives null through the optString fallback.
        String token = null;
        try {
            token = new JSONObject(purchaseResult).optString(Purchase.MARKET_PURCHASE_TOKEN_KEY, null);
        } catch (Exception e) {
            MRGSLog.d("MyGamesBillingActivity#purchaseResult: no market purchase token in " + purchaseResult);
        }
        final String marketPurchaseToken = token;
        // JavaScript interface calls do not run on the UI thread, so the result is handled there,
        // where finish and the listener are called.
        runOnUiThread(() -> onPageResult(purchaseResult, marketPurchaseToken));
    }

    @Override
    public void onErrorPageReached() {
        // Both page errors and load errors report response code 6 and close the activity.
        deliver(result(6, "The billing page reported an error."));
        finish();
    }

    @Override
    public void onLoadError(int errorCode, CharSequence description) {
        deliver(result(6, "Billing page load error " + errorCode + ": " + description));
        finish();
    }

    @Override
    public void onQrLinkOpened(String href) {
        // A QR link leaves the WebView and opens in an external app, while the activity stays open
        // to wait for the result.
        openInBrowser(href);
    }

    private boolean handleDeeplink(Intent intent) {
        final Uri uri = intent != null ? intent.getData() : null;
        // This is a prefix test on the whole URI string, so query parameters after the deep link
        // still match.
        if (uri == null || !uri.toString().startsWith(BillingHelper.getDeeplink())) {
            return false;
        }
        // Either query parameter may be null when it is absent from the URI.
        onPageResult(uri.getQueryParameter("result"), uri.getQueryParameter("market_purchase_token"));
        return true;
    }

    private void onPageResult(String purchaseResult, @Nullable String marketPurchaseToken) {
        // The token is added only when present, so productData keeps whatever it already held
        // otherwise.
        if (marketPurchaseToken != null) {
            productData.putString("market_purchase_token", marketPurchaseToken);
        }
        final BillingResult parsed = BillingHelper.parseResult(purchaseResult);
        // The response code and message come from the parsed result. The extras carry the purchase
        // JSON built from productData and the raw result, which deliver turns into the listener's
        // purchase list.
        deliver(result(parsed.getResponseCode(), parsed.getMessage())
                .putExtra(BillingHelper.INAPP_PURCHASE_DATA_KEY, BillingHelper.buildPurchaseResultJson(productData, purchaseResult)));
        finish();
    }

    private static Intent result(int code, String message) {
        return new Intent()
                .putExtra(BillingHelper.RESPONSE_CODE_KEY, code)
                .putExtra(BillingHelper.RESPONSE_MESSAGE_KEY, message);
    }

    /**
     * Runs at most once per activity. The flag stops a second result, and the static listener is
     * cleared before it is called, so it is used only once.
     */
    private void deliver(Intent data) {
        if (delivered) {
            return;
        }
        delivered = true;
        final PurchasesListener l = listener;
        listener = null;
        if (l != null) {
            l.onPurchasesUpdated(BillingHelper.fromIntent(data), BillingHelper.retrievePurchases(data.getExtras()));
        }
    }

    private void openInBrowser(String url) {
        // A failure to start a viewer, such as when no app handles the URL, is only logged and
        // sends no result.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            MRGSLog.error("MyGamesBillingActivity cannot open " + url, e);
        }
    }
}
