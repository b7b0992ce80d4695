/*
 * Connects the library's billing layer to the Amazon Appstore in-app purchasing service, acting
 * both as the store adapter and as the listener for its asynchronous callbacks. Purchase, product
 * lookup and restore requests are fired through PurchasingService, and their results come back
 * later through the on...Response methods. Those methods turn the results into
 * AmazonBillingProduct or AmazonReceipt values and report them through the inherited notify
 * methods. Purchases are matched to their callbacks through a request-id map, and developer
 * payloads are kept in a payload store keyed by SKU. Successful purchases and restored receipts
 * are built into a nested map and queued with the transfer manager for validation, except in
 * sandbox mode.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AmazonBilling
        extends AbstractBilling<AmazonBillingProduct, AmazonReceipt>
        implements PurchasingListener
{

    /**
     * Maps each outstanding PurchasingService request id to the request that started it. Entries
     * are added in purchase and removed in onPurchaseResponse, so a second response for the same
     * id finds nothing.
     */
    private final Map<RequestId, PurchaseRequest<AmazonBillingProduct>> pendingPurchases = new ConcurrentHashMap<>();
    /**
     * Developer payloads keyed by SKU. They are written in purchase and read back for restored
     * receipts and for the user of consumable purchases.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    private static final String SUBSCRIPTIONS_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";


    /**
     * Set only in the license check callback in the constructor. Until that callback runs it stays
     * false, so purchases validated before then are treated as non-sandbox.
     */
    private boolean sandboxMode = false;

    public AmazonBilling(Context context) {
        super("amazon");

        Preconditions.checkNotNull(context, "Context cannot be null.");
        // Registers this instance as the receiver of every on...Response callback below.
        PurchasingService.registerListener(context, this);
        PurchasingService.enablePendingPurchases();
        // License verification is asynchronous. Its callback only records whether the Appstore SDK
        // reports sandbox mode; the license response itself is not inspected.
        LicensingService.verifyLicense(context, response -> {
            final String licenseMode = LicensingService.getAppstoreSDKMode();
            sandboxMode = AppstoreSDKModes.SANDBOX.name().equals(licenseMode);
        });
    }

    /**
     * Builds the receipt-check message and queues it for sending. GET carries the check action and
     * SKU, POST carries the transaction, product, user and sandbox data, and SENDING_PARAMS asks
     * for immediate, secure sending.
     */
    private void sendPurchaseToServer(AmazonBillingProduct product, AmazonReceipt receipt) {
        MRGSMap data = new MRGSMap();
        data.put("localizedDescription", product.getDescription());
        data.put("localizedTitle", product.getTitle());
        data.put("price", product.getPrice());
        data.put("productIdentifier", product.getSku());
        data.put("type", product.getType());

        MRGSMap root = new MRGSMap();

        MRGSMap validate = new MRGSMap();
        validate.put("action", "BankCheckReceipt");
        validate.put("sq", product.getSku());
        root.put("GET", validate);

        MRGSMap buy = new MRGSMap();
        buy.put("transactionIdentifier", product.getSku());
        buy.put("transactionId", receipt.getReceiptId());
        buy.put("transactionUser", receipt.getUserId());
        buy.put("product", data);
        buy.put("platform", "Android");
        buy.put("billing", "amazon");

        // For consumables ("cons"), the user that the payload store yields for this SKU wins, then
        // the current user, then an empty string. Other product types use only the current user or
        // an empty string.
        if (product.getType().equals("cons")) {
            buy.put("userId", payloadStorage.retrieveUserFromPayload(product.getSku())
                    .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            buy.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }
        buy.put("sandbox", sandboxMode);
        // The payload field is added only when non-empty, so restored receipts with the empty
        // default payload carry no developerPayload.
        if (MRGSStringUtils.isNotEmpty(receipt.getDeveloperPayload())) {
            buy.put("developerPayload", receipt.getDeveloperPayload());
        }
        root.put("POST", buy);

        MRGSMap sp = new MRGSMap();
        sp.put("SEND_NOW", true);
        sp.put("SECURE", true);
        root.put("SENDING_PARAMS", sp);

        // purchases made in the sandbox are not reported
        if (sandboxMode) {
            return;
        }
        MRGSTransferManager.addToSendingBuffer(root);
    }


    /**
     * Restored receipts are validated as bought ones are, with the Amazon user and the sandbox rule.
     */
    @Override
    protected void sendForValidation(AmazonBillingProduct product, AmazonReceipt receipt) {
        sendPurchaseToServer(product, receipt);
    }

    @Override
    public void restorePurchases() {
        // Passing true asks Amazon for the full purchase history rather than only the changes
        // since the last call. Results arrive in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void purchase(Activity activity, PurchaseRequest<AmazonBillingProduct> request) {
        String sku = request.getProduct().getSku();
        // The payload is stored before the request is made, so it can be found by SKU when the
        // response or a later restore arrives.
        payloadStorage.putPayload(sku, request.getDeveloperPayload());
        BillingMetrics.logPurchasingEvent();
        final RequestId purchaseRequestId = PurchasingService.purchase(sku);
        // The request id exists only once purchase returns, so the request is recorded afterwards;
        // onPurchaseResponse looks it up by this id.
        pendingPurchases.put(purchaseRequestId, request);
    }

    @Override
    public void fulfill(AmazonBillingProduct product, AmazonReceipt receipt, ValidationResultV2 validationResult) {
        try {
            // Amazon is told the receipt is fulfilled before listeners hear of it. If either call
            // throws, the purchase is reported as failed with code 0 and the exception message.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            notifyFulfilled(product, receipt, validationResult);
        } catch (final Exception exception) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, exception.getMessage());
            BillingMetrics.logConsumingFailedEvent();
            notifyPurchaseFailed(error, product, receipt, validationResult);
        }
    }

    @Override
    public void requestProductData(Set<? extends MRGSPair<String, String>> productsInfo) {
        // Only the first element of each pair, the SKU, is sent, and the set collapses duplicates.
        // Results arrive in onProductDataResponse.
        Set<String> skus = new HashSet<>();
        for (final MRGSPair<String, String> productInfo : productsInfo) {
            skus.add(productInfo.first);
        }
        PurchasingService.getProductData(skus);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {

        // A null callback is ignored; availability is computed synchronously.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Availability means only that the Amazon IAP classes can be loaded; nothing checks
            // that the store itself is present on the device.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            // It's ok, we just haven't it.
        }
        return false;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(SUBSCRIPTIONS_URL));
        activity.startActivity(i);
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        // Any non-success status fails the whole batch, with the status enum's ordinal used as the
        // error code.
        if (productDataResponse.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            notifyProductsFailed(MRGSBillingError.amazon(productDataResponse.getRequestStatus().ordinal(), "Couldn't query products, cause: " + productDataResponse));
            return;
        }
        final Map<String, Product> products = productDataResponse.getProductData();
        final List<AmazonBillingProduct> result = new ArrayList<>(products.size());
        for (final Product product: products.values()) {
            result.add(new AmazonBillingProduct(product));
        }
        final List<String> invalidSkus = new LinkedList<>();

        // Unavailable SKUs are reported alongside the loaded products; a null set from the SDK
        // becomes an empty list.
        if (productDataResponse.getUnavailableSkus() != null) {
            invalidSkus.addAll(productDataResponse.getUnavailableSkus());
        }
        notifyProductsLoaded(result, invalidSkus);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        // Removing the entry makes each request id single-use. A response with an unknown id is
        // only logged, for example when the in-memory map no longer holds that request.
        final PurchaseRequest<AmazonBillingProduct> request = pendingPurchases.remove(response.getRequestId());
        if (request == null) {
            MRGSLog.d("MRGSBilling Couldn't complete purchase, cause original request was lost.");
            return;
        }
        final AmazonBillingProduct product = request.getProduct();
        final Receipt receipt = response.getReceipt();
        final UserData userData = response.getUserData();
        final String payload = request.getDeveloperPayload();
        // A pending purchase is reported with a receipt but is not sent for validation, and it is
        // neither failed nor completed here.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.PENDING) {
            final AmazonReceipt pendingReceipt = new AmazonReceipt(receipt, userData, payload);
            BillingMetrics.logPendingEvent();
            notifyPurchasePending(product, pendingReceipt);
            return;
        }
        // Any other non-success status becomes a failure with no receipt, using the code and
        // message from AmazonBillingUtils.
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            final MRGSError error = MRGSBillingError.amazon(AmazonBillingUtils.getRequestStatusCode(response), AmazonBillingUtils.getRequestStatusMessage(response));
            BillingMetrics.logFailedEvent();
            notifyPurchaseFailed(error, product, null, null);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        // Only a successful response is sent for validation, carrying the payload from the
        // original request.
        sendPurchaseToServer(product, new AmazonReceipt(receipt, userData, payload));
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final List<AmazonReceipt> result = new ArrayList<>();
        // A null or failed response still reports an empty list, so each path through this method
        // calls notifyTransactionsRestored exactly once.
        if (response == null || response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.d("MRGSBilling restore transaction failed, cause: " + response);
            notifyTransactionsRestored(result);
            return;
        }

        if (response.getReceipts() == null || response.getReceipts().isEmpty()) {
            notifyTransactionsRestored(result);
            return;
        }
        for (final Receipt receipt: response.getReceipts()) {
            final String productId = receipt.getSku();
            // All receipts share the response's user data. The payload is looked up locally by SKU
            // and defaults to an empty string.
            final UserData userData = response.getUserData();
            final String payload = payloadStorage.getPayload(productId).orElse("");
            result.add(new AmazonReceipt(receipt, userData, payload));
        }
        notifyTransactionsRestored(result);
    }


    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {

    }

    @Override
    public HttpRequest createRequest(AmazonBillingProduct product, AmazonReceipt validatedPurchase) throws Exception {
        return null;
    }

}
