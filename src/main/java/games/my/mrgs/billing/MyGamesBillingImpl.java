/*
 * Runs the MyGames web billing. requestProductsInfo fetches the app's product list from the server
 * and keeps the requested ones; buyItem opens the product's paymentUrl in MyGamesBillingActivity;
 * a paid page purchase is sent to BankCheckReceipt and parked in validating until the transfer
 * manager delivers the answer. Network calls run in the background, and the delegate or callback
 * calls made from those background tasks are posted to the main thread. Each delegate call first
 * reads the field into a local, so a concurrent setDelegate cannot slip between the null check and
 * the call.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDispatch;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyGames web billing: products come from the server, a purchase runs on the billing web page.
 * It keeps its own delegate, auto-restore and browser mode state.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling
{
    /**
     * Products keyed by the requested id. The map is filled only by requestProductsInfo and never
     * cleared, so buyItem and sendForValidation see every product loaded so far. It is a
     * concurrent map because the background loader writes it while callers read it.
     */
    private final Map<String, MyGamesProduct> products = new ConcurrentHashMap<>();
    /**
     * Volatile because setters run on the caller's thread while background tasks and the page
     * callback read these fields.
     */
    private volatile MRGSBillingDelegate delegate;
    private volatile boolean autoRestore;
    private volatile boolean browserModeEnabled;
    /** Paid page purchases waiting for the server's BankCheckReceipt answer, by transaction id. */
    private final Map<String, MRGSBillingEntities.MRGSBankTransaction> validating = new ConcurrentHashMap<>();

    MyGamesBillingImpl() {
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("BankCheckReceipt", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap requestInfo) {
                onValidationAnswer(response, requestInfo);
            }

            @Override
            public void uploadFailed(@Nullable MRGSMap response, String error, MRGSMap requestInfo) {
                // A failed upload is handled only when it still carries a response body, which is
                // then read like a normal answer.
                if (response != null) {
                    onValidationAnswer(response.asJsonString(), requestInfo);
                }
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        autoRestore = enabled;
    }

    /**
     * Only a product loaded by requestProductsInfo can be bought: its page URL comes with it.
     */
    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        final MyGamesProduct product = products.get(productId);
        // An unloaded id fails at once with code 5 and no purchase data. This happens before any
        // page is opened, and on the caller's thread.
        if (product == null) {
            onPurchaseResult(productId, developerPayload, 5, "Product " + productId + " is not loaded.", null);
            return;
        }
        // The page gets the product's paymentUrl, which is an empty string when the server left it
        // out, together with the browser mode as it stands at this moment. Its result comes back
        // through the lambda, which keeps only the first returned purchase.
        MyGamesBillingActivity.start(MRGService.getAppContext(), product.json.optString("paymentUrl"), productId,
                developerPayload, browserModeEnabled, (result, purchases) -> onPurchaseResult(productId, developerPayload,
                        result.getResponseCode(), result.getMessage(), purchases != null ? purchases.get(0) : null));
    }

    /**
     * Only a result with code 0, a purchase and the purchased state goes on to server validation.
     * Any other combination, including code 0 with a different purchase state, is reported as a
     * failure carrying the page's code and message. The purchase's market token becomes the
     * transaction id that validating and the request are keyed by. Both the token and the raw JSON
     * are null when no purchase came back.
     */
    private void onPurchaseResult(String productId, String developerPayload, int code, String message, @Nullable Purchase purchase) {
        final MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction(productId,
                purchase != null ? purchase.getMarketPurchaseToken() : null, developerPayload,
                purchase != null ? purchase.getJsonString() : null);
        if (code == 0 && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASE_STATE_PURCHASED) {
            sendForValidation(transaction);
        } else {
            notifyPurchase(transaction, MRGSBillingError.MRGSBillingError(code, message));
        }
    }

    /**
     * A null error reports the purchase complete.
     */
    private void notifyPurchase(MRGSBillingEntities.MRGSBankTransaction transaction, @Nullable MRGSError error) {
        // Read once so that the null check and the call use the same delegate.
        final MRGSBillingDelegate d = delegate;
        if (d != null && error == null) {
            d.onPurchaseComplete(transaction);
        } else if (d != null) {
            d.onPurchaseFail(transaction, error);
        }
    }

    /**
     * Sends the page's paid purchase to the server's BankCheckReceipt, as the store billings do;
     * its answer completes or fails the purchase.
     */
    private void sendForValidation(MRGSBillingEntities.MRGSBankTransaction transaction) {
        // Stored before the request is buffered, so that the answer can find it by transaction id.
        validating.put(transaction.getTransactionId(), transaction);
        // The product's server JSON supplies title, price and currency, since a page purchase has
        // no store product object.
        final JSONObject json = products.get(transaction.getProductId()).json;
        final MRGSMap data = new MRGSMap("productIdentifier", transaction.getProductId());
        data.put("localizedTitle", json.optString("title"));
        data.put("price", json.optString("price"));
        data.put("price_currency_code", json.optString("currency"));
        final MRGSMap get = new MRGSMap("action", "BankCheckReceipt");
        get.put("sq", transaction.getProductId());
        // transactionIdentifier carries the product id, the same field layout the store billings
        // send.
        final MRGSMap post = new MRGSMap("transactionIdentifier", transaction.getProductId());
        post.put("transactionId", transaction.getTransactionId());
        post.put("product", data);
        post.put("platform", "Android");
        // The billing name lets onValidationAnswer ignore answers to other billings' requests that
        // arrive under the same action.
        post.put("billing", getBillingName());
        post.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        if (MRGSStringUtils.isNotEmpty(transaction.getDeveloperPayload())) {
            post.put("developerPayload", transaction.getDeveloperPayload());
        }
        final MRGSMap sendingParams = new MRGSMap("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        final MRGSMap root = new MRGSMap("GET", get);
        root.put("POST", post);
        root.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(root);
    }

    private void onValidationAnswer(String response, MRGSMap request) {
        final MRGSMap post = (MRGSMap) request.get("POST");
        // Every BankCheckReceipt answer comes through here, so only those whose POST names this
        // billing are handled.
        if (post == null || !getBillingName().equals(post.get("billing"))) {
            return;
        }
        final ValidationResultV2 result;
        try {
            // An unparsable answer is logged and dropped, leaving its transaction in validating.
            result = new ValidationResultV2(new JSONObject(response), false);
        } catch (JSONException e) {
            MRGSLog.error("MyGamesBillingImpl couldn't read validation answer: " + response);
            return;
        }
        // Removing the entry makes each transaction report once. A repeated answer, or one for a
        // transaction this instance never sent, finds nothing and stops here.
        final MRGSBillingEntities.MRGSBankTransaction transaction = validating.remove(String.valueOf(post.get("transactionId")));
        if (transaction == null) {
            return;
        }
        // Only a successful answer is passed, with the raw response, to BillingDispatch.
        if (result.isSuccessful()) {
            BillingDispatch.dispatchValidatedPurchase(getBillingName(), transaction.getTransactionId(), response);
        }
        // The delegate hears the result on the main thread: completion on success, otherwise a
        // failure with code 0 and the server's message.
        ThreadUtils.runOnUiThread(() -> notifyPurchase(transaction,
                result.isSuccessful() ? null : MRGSBillingError.MRGSBillingError(0, result.getMessage())));
    }

    @Override
    public String getBillingName() {
        return "mygames";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // A copy, so callers cannot change the map. Its order is the map's, not the request's.
        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return products.get(productId);
    }

    @Override
    public void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback) {
        // On error the callback gets a null Boolean alongside the error.
        requestRegion(null, (result, error) -> callback.accept(result != null ? result.isAvailable() : null, error));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports true for any context; region support is checked separately through the region
        // calls.
        return true;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("MyGamesBillingImpl has no subscription manager");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d("MyGamesBillingImpl does not redeem promo codes");
    }

    /**
     * Loads the app's MyGames products from the server; requested ids it does not know are
     * reported invalid. The delegate is called on the main thread.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // Fetching and parsing run in the background. The delegate is then called on the main
        // thread with either the error or the two lists.
        ThreadUtils.invokeInBackground(() -> {
            final List<MRGSBillingProduct> loaded = new ArrayList<>();
            final List<String> invalid = new ArrayList<>();
            MRGSError error = null;
            try {
                final HttpResponse response = TransferManager.serviceApi().execute(new HttpRequest.Builder()
                        .url(host().mygamesProducts(MRGSApplication.getInstance().getAppId())).get());
                if (response.isSuccessful()) {
                    // The body must be an object whose response key holds the product array. A
                    // missing key or bad JSON throws and is reported as an error with code 0.
                    final JSONArray array = new JSONObject(response.body()).getJSONArray("response");
                    final Map<String, JSONObject> known = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Indexed by productId so that each requested id costs one lookup. A later
                        // entry with the same productId replaces an earlier one.
                        known.put(array.getJSONObject(i).optString("productId"), array.getJSONObject(i));
                    }
                    // The request's order sets the order of both lists. For example, requesting a,
                    // b and c when the server lists only a and c gives loaded [a, c] and invalid
                    // [b].
                    for (MRGSPair<String, String> requested : request.getProducts()) {
                        final JSONObject json = known.get(requested.first);
                        if (json != null) {
                            final MyGamesProduct product = new MyGamesProduct(json);
                            products.put(requested.first, product);
                            loaded.add(product);
                        } else {
                            invalid.add(requested.first);
                        }
                    }
                } else {
                    // A non-success HTTP reply becomes an error carrying the HTTP status and body,
                    // for example 404 with the server's text.
                    error = MRGSBillingError.MRGSBillingError(response.code(), response.body());
                }
            } catch (Exception e) {
                error = MRGSBillingError.MRGSBillingError(0, e.toString());
            }
            final MRGSError answerError = error;
            ThreadUtils.runOnUiThread(() -> {
                final MRGSBillingDelegate d = delegate;
                if (d != null && answerError != null) {
                    d.onReceiveProductsError(answerError);
                } else if (d != null) {
                    d.onReceiveProductsResponse(loaded, invalid);
                }
            });
        });
    }

    @Override
    public void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                          BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        // A null params falls back to the check without a country, the same as the one-argument
        // overload.
        requestRegion(params != null ? params.getStoreCountryCode() : null, callback);
    }

    @Override
    public void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        requestRegion(null, callback);
    }

    /**
     * Web purchases complete on the page, so nothing is left to restore.
     */
    @Override
    public void restoreTransaction() {
        // Reports zero restored transactions on the main thread, and nothing at all when no
        // delegate is set yet.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        final MRGSBillingDelegate d = delegate;
        if (d != null) {
            ThreadUtils.runOnUiThread(() -> d.onTransactionsRestoreCompleted(0));
        }
    }

    @Override
    public void setBrowserModeEnabled(boolean enable) {
        browserModeEnabled = enable;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Asks the server whether MyGames payments are available for the store country, or, without
     * one, for the country the server locates the device in. The callback runs on the main thread.
     */
    private void requestRegion(@Nullable String storeCountryCode,
                               BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        ThreadUtils.invokeInBackground(() -> {
            MRGSMyGamesBillingRequestRegionResult result = null;
            MRGSError error = null;
            try {
                final Uri.Builder url = Uri.parse(host().availablePaymentRegion(MRGSApplication.getInstance().getAppId())).buildUpon();
                // The store country is added as a query parameter only when it is non-empty;
                // otherwise the URL goes out without it.
                if (MRGSStringUtils.isNotEmpty(storeCountryCode)) {
                    url.appendQueryParameter("storeCountryCode", storeCountryCode);
                }
                final HttpResponse response = TransferManager.serviceApi().execute(new HttpRequest.Builder().url(url.toString()).get());
                if (response.isSuccessful()) {
                    // A missing available flag reads as false. A missing response object throws
                    // and becomes an error with code 0.
                    final boolean available = new JSONObject(response.body()).getJSONObject("response").optBoolean("available");
                    // The result is a lambda over a copied boolean, so it no longer depends on the
                    // response.
                    result = () -> available;
                } else {
                    error = MRGSBillingError.MRGSBillingError(response.code(), response.body());
                }
            } catch (Exception e) {
                MRGSLog.error("MyGamesBillingImpl region request failed", e);
                error = MRGSBillingError.MRGSBillingError(0, e.toString());
            }
            final MRGSMyGamesBillingRequestRegionResult answer = result;
            final MRGSError answerError = error;
            // In every path exactly one of the two arguments is non-null.
            ThreadUtils.runOnUiThread(() -> callback.accept(answer, answerError));
        });
    }

    /**
     * The host builds the product and region URLs from the app id.
     */
    private static MRGSHost host() {
        return ((MRGServiceImpl) MRGService.getInstance()).getHost();
    }

    /**
     * A product as the server lists it: productId, title, description, price, currency, paymentUrl.
     */
    private static final class MyGamesProduct extends MRGSBillingProduct
    {
        /**
         * The server's product object as received. The getters read from it and return an empty
         * string for a missing field, and buyItem and sendForValidation read further fields from
         * it.
         */
        final JSONObject json;

        MyGamesProduct(JSONObject json) {
            this.json = json;
        }

        @Override public String getSku() { return json.optString("productId"); }
        @Override public String getTitle() { return json.optString("title"); }
        @Override public String getDescription() { return json.optString("description"); }
        @Override public String getPrice() { return json.optString("price"); }
        @Override public String getCurrency() { return json.optString("currency"); }
    }
}
