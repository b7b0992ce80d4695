/*
 * Shared engine for the device-store billings. Subclasses load products, purchase, restore and
 * fulfil at the store, and feed the results back through the package-private notify methods. This
 * class keeps the loaded products, sends each purchase to the server's BankCheckReceipt and routes
 * the answer: a success is saved to TransactionStorage, passed to fulfill and dispatched, while a
 * failure reaches the delegate as onPurchaseFail. The restoresAsked counter separates the restores
 * the app or auto-restore asked for, which are reported, from the quiet restores used to fetch a
 * receipt validated without being seen here.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's billing: P is its product, R its receipt. Subclasses report store results through
 * the notify methods; purchases are validated with the server's BankCheckReceipt, stored,
 * fulfilled at the store and reported to the delegate.
 */
public abstract class AbstractBilling<P extends BillingProduct, R extends StoreReceipt> extends MRGSBilling
{
    private static final String ACTION = "BankCheckReceipt";

    private final String billingName;
    /**
     * Keyed by SKU, as notifyProductsLoaded stores them; entries are added or replaced but never
     * removed.
     */
    private final Map<String, P> products = new ConcurrentHashMap<>();
    /** Receipts sent for validation, by transaction id. */
    private final Map<String, R> validating = new ConcurrentHashMap<>();
    /** Validated transactions whose receipt the store gave only to its own upload. */
    private final Map<String, ValidationResultV2> validatedUnseen = new ConcurrentHashMap<>();
    /**
     * Counts restores whose completion must be reported to the delegate.
     * notifyTransactionsRestored takes one per store answer and never lets the count drop below
     * zero.
     */
    private final AtomicInteger restoresAsked = new AtomicInteger();
    /**
     * Keeps validated transactions, with the wall clock for its timing, so that a restore can
     * fulfil from them without asking the server again.
     */
    private final TransactionStorage storage = new TransactionStorage(System::currentTimeMillis);
    private volatile MRGSBillingDelegate delegate;
    private volatile boolean autoRestore;

    protected AbstractBilling(String billingName) {
        this.billingName = billingName;
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(ACTION, new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap requestInfo) {
                onValidationAnswer(response, requestInfo);
            }

            @Override
            public void uploadFailed(@Nullable MRGSMap response, String error, MRGSMap requestInfo) {
                // Without an answer the request stays in the buffer and is sent again.
                if (response != null) {
                    onValidationAnswer(response.asJsonString(), requestInfo);
                }
            }
        });
    }

    @Override
    public String getBillingName() {
        return billingName;
    }

    public abstract void restorePurchases();

    public abstract void purchase(Activity activity, PurchaseRequest<P> request);

    public abstract void fulfill(P product, R receipt, ValidationResultV2 validationResult);

    public abstract void requestProductData(Set<? extends MRGSPair<String, String>> productsInfo);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void openSubscriptionManager(Activity activity);

    /**
     * May return null when the store validates purchases another way.
     */
    public abstract HttpRequest createRequest(P product, R validatedPurchase) throws Exception;

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * When enabled, the store's transactions are restored each time products are loaded.
     */
    @Override
    public void autoRestoreTransactions(boolean enabled) {
        autoRestore = enabled;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // Only forwards the requested ids to the store. The answer arrives through
        // notifyProductsLoaded or notifyProductsFailed.
        requestProductData(request.getProducts());
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return products.get(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        final P product = products.get(productId);
        // An unloaded id fails at once with code 0 and a transaction holding only the product id
        // and payload; no store call is made.
        if (product == null) {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onPurchaseFail(new MRGSBillingEntities.MRGSBankTransaction(productId, null, developerPayload, null),
                        MRGSBillingError.MRGSBillingError(0, "MRGSBilling product " + productId + " isn't loaded, call requestProductsInfo first"));
            }
            return;
        }
        // The purchase runs against whatever activity the service reports as current.
        purchase(MRGService.getInstance().getCurrentActivity(), new PurchaseRequest<>(product, developerPayload));
    }

    @Override
    public void restoreTransaction() {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Counted before restorePurchases so that the store's answer is treated as asked for and
        // its completion is reported.
        restoresAsked.incrementAndGet();
        restorePurchases();
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSBilling " + billingName + " doesn't redeem promo codes");
    }

    /**
     * Sends the purchase to the server's BankCheckReceipt; the answer fulfils or fails it.
     */
    protected void sendForValidation(P product, R receipt) {
        // Stored first so that the answer, matched by transaction id, can find its receipt.
        validating.put(receipt.getTransactionId(), receipt);
        final MRGSMap data = new MRGSMap();
        data.put("localizedDescription", product.getDescription());
        data.put("localizedTitle", product.getTitle());
        data.put("price", product.getPrice());
        data.put("productIdentifier", product.getSku());
        data.put("type", product.getType());
        data.put("price_amount_micros", product.getPriceMicros());
        data.put("price_currency_code", product.getCurrency());

        final MRGSMap get = new MRGSMap("action", ACTION);
        get.put("sq", product.getSku());
        final MRGSMap post = new MRGSMap();
        // transactionIdentifier holds the SKU; onValidationAnswer reads it back to find the
        // product.
        post.put("transactionIdentifier", product.getSku());
        post.put("transactionId", receipt.getTransactionId());
        post.put("product", data);
        post.put("productType", product.getType());
        post.put("platform", "Android");
        // The billing name is what onValidationAnswer compares against to tell its own answers
        // from other stores'.
        post.put("billing", billingName);
        post.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        if (MRGSStringUtils.isNotEmpty(receipt.getDeveloperPayload())) {
            post.put("developerPayload", receipt.getDeveloperPayload());
        }
        final MRGSMap sendingParams = new MRGSMap("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        // The subclass hook runs after SEND_NOW and SECURE are set, so its entries sit beside
        // them.
        addValidationParams(sendingParams, product, receipt);

        final MRGSMap root = new MRGSMap("GET", get);
        root.put("POST", post);
        root.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(root);
    }

    /**
     * Adds the store's own SENDING_PARAMS entries, which the answer's other readers use.
     */
    protected void addValidationParams(MRGSMap sendingParams, P product, R receipt) {
    }

    private void onValidationAnswer(String response, MRGSMap request) {
        final MRGSMap post = (MRGSMap) request.get("POST");
        // Answers for another store, or for a billing that has been replaced, are not ours.
        if (post == null || !billingName.equals(post.get("billing")) || MRGSBilling.getInstance() != this) {
            return;
        }
        final ValidationResultV2 result;
        try {
            // Bad JSON is logged and dropped, and the receipt stays in validating.
            result = new ValidationResultV2(new JSONObject(response), false);
        } catch (JSONException e) {
            MRGSLog.error("MRGSBilling couldn't read validation answer: " + response);
            return;
        }
        final String transactionId = String.valueOf(post.get("transactionId"));
        // Removing the receipt makes each one settle once.
        final R receipt = validating.remove(transactionId);
        // A success for a transaction with no receipt here is kept in validatedUnseen. A quiet
        // restore, not counted in restoresAsked, is then started to obtain the receipt, and
        // notifyTransactionsRestored later matches it by transaction id.
        if (receipt == null && result.isSuccessful()) {
            validatedUnseen.put(transactionId, result);
            restorePurchases();
            return;
        }
        // A failure reaches here with or without a receipt; a success always arrives with one.
        onValidated(products.get(String.valueOf(post.get("transactionIdentifier"))), receipt, result);
    }

    private void onValidated(P product, R receipt, ValidationResultV2 result) {
        if (!result.isSuccessful()) {
            // Failures carry code 0 and the server's message.
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, result.getMessage()), product, receipt, result);
            return;
        }
        try {
            // The record holds productId, user id, unix time and the server's original JSON. If
            // building it fails, the purchase is still fulfilled, only unsaved.
            storage.save(new StoredTransaction(new JSONObject()
                    .put("productId", receipt.getProductId())
                    .put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
                    .put("timestamp", MRGS.timeUnix())
                    .put("originalJson", result.getOriginalJson())));
        } catch (JSONException e) {
            MRGSLog.error("MRGSBilling couldn't store transaction, cause: " + e);
        }
        fulfill(product, receipt, result);
        // Dispatch follows fulfill and passes the original JSON as text.
        BillingDispatch.dispatchValidatedPurchase(billingName, receipt.getTransactionId(), result.getOriginalJson().toString());
    }

    void notifyProductsLoaded(List<P> products, List<String> invalidProductIds) {
        // Products are cached by SKU, but the delegate gets only this batch.
        for (P product : products) {
            this.products.put(product.getSku(), product);
        }
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveProductsResponse(new ArrayList<MRGSBillingProduct>(products), invalidProductIds);
        }
        // Auto-restore counts as an asked restore, so the delegate also hears
        // onTransactionsRestoreCompleted for it.
        if (autoRestore) {
            restoresAsked.incrementAndGet();
            restorePurchases();
        }
    }

    void notifyProductsFailed(MRGSError error) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveProductsError(error);
        }
    }

    void notifyPurchasePending(P product, R receipt) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onPurchasePending(transaction(product, receipt, null));
        }
    }

    void notifyPurchaseFailed(MRGSError error, P product, @Nullable R receipt, @Nullable ValidationResultV2 validationResult) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onPurchaseFail(transaction(product, receipt, validationResult), error);
        }
    }

    void notifyFulfilled(P product, R receipt, ValidationResultV2 validationResult) {
        final MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate gets completedTransaction's result, letting a store replace the generic
            // transaction built here.
            delegate.onPurchaseComplete(completedTransaction(product, receipt, transaction(product, receipt, validationResult)));
        }
    }

    /**
     * The transaction a fulfilled purchase is reported with; a store may convert it its own way.
     */
    protected MRGSBillingEntities.MRGSBankTransaction completedTransaction(P product, R receipt, MRGSBillingEntities.MRGSBankTransaction transaction) {
        return transaction;
    }

    /**
     * Receipts validated earlier are fulfilled; after a restore the others are fulfilled from the
     * current user's still-valid stored transaction of their product, or sent for validation.
     */
    void notifyTransactionsRestored(List<R> receipts) {
        // Takes one asked restore if any is pending. For example, two restoreTransaction calls
        // give a count of 2. The first two store answers see asked true and leave 1, then 0. A
        // quiet restore from onValidationAnswer then sees 0, so asked is false.
        final boolean asked = restoresAsked.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
        for (R receipt : receipts) {
            final ValidationResultV2 result = validatedUnseen.remove(receipt.getTransactionId());
            final P product = products.get(receipt.getProductId());
            // A receipt validated earlier is finished whether or not the restore was asked for.
            if (result != null) {
                onValidated(product, receipt, result);
            } else if (asked && product != null && !validating.containsKey(receipt.getTransactionId())) {
                final StoredTransaction stored = storage.getTransaction(product.getSku(),
                        MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                if (stored != null) {
                    // A stored transaction stands in for a fresh server answer, so no request is
                    // sent. Storage saving and dispatch are also skipped on this path.
                    fulfill(product, receipt, new ValidationResultV2(stored));
                } else {
                    sendForValidation(product, receipt);
                }
            }
        }
        final MRGSBillingDelegate delegate = this.delegate;
        if (asked && delegate != null) {
            // The count is every receipt the store returned, including the ones skipped above.
            delegate.onTransactionsRestoreCompleted(receipts.size());
        }
    }

    private MRGSBillingEntities.MRGSBankTransaction transaction(P product, @Nullable R receipt, @Nullable ValidationResultV2 result) {
        // The product id comes from the product, else from the receipt, else null. The original
        // JSON appears only when a validation result is given.
        return new MRGSBillingEntities.MRGSBankTransaction(
                product != null ? product.getSku() : receipt != null ? receipt.getProductId() : null,
                receipt != null ? receipt.getTransactionId() : null,
                receipt != null ? receipt.getDeveloperPayload() : null,
                result != null ? result.getOriginalJson().toString() : null);
    }
}
