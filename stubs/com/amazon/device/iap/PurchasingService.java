// Stand-in for the Amazon Appstore SDK's PurchasingService: not the real SDK, and no store. Each
// request gets a new RequestId and its answer goes to the registered listener on the main thread,
// as the SDK does. Nothing is for sale and nothing is paid: products are unavailable and purchases
// fail, unless a test's own call (the "test store" methods at the bottom) says otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static final Object LOCK = new Object();

    private static volatile PurchasingListener listener;
    private static volatile boolean pendingPurchasesEnabled;

    private static final Map<String, Product> catalog = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static PurchaseResponse.RequestStatus purchaseStatus = PurchaseResponse.RequestStatus.FAILED;
    private static UserData userData;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The Context is ignored; the listener is just stored.
        listener = purchasingListener;
    }

    public static void enablePendingPurchases() {
        pendingPurchasesEnabled = true;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        synchronized (LOCK) {
            for (String sku : skus) {
                Product product = catalog.get(sku);
                if (product != null) {
                    found.put(sku, product);
                } else {
                    unavailable.add(sku);
                }
            }
        }
        // Product data always comes back SUCCESSFUL, even when no SKU is known; the Amazon SDK can
        // also answer FAILED or NOT_SUPPORTED.
        ProductDataResponse response = new ProductDataResponse(
                requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
        deliver(l -> l.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponse response;
        synchronized (LOCK) {
            PurchaseResponse.RequestStatus status = purchaseStatus;
            if (status == PurchaseResponse.RequestStatus.PENDING && !pendingPurchasesEnabled) {
                status = PurchaseResponse.RequestStatus.FAILED;
            }
            Product product = catalog.get(sku);
            if (product == null && status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            }
            Receipt receipt = null;
            if (status == PurchaseResponse.RequestStatus.SUCCESSFUL
                    || status == PurchaseResponse.RequestStatus.PENDING) {
                receipt = new Receipt(UUID.randomUUID().toString(), sku,
                        product != null ? product.getProductType() : null);
                if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    receipts.add(receipt);
                }
            }
            response = new PurchaseResponse(requestId, status, receipt, receipt != null ? userData : null);
        }
        deliver(l -> l.onPurchaseResponse(response));
        return requestId;
    }

    /** Answers with every bought receipt, less the consumables already fulfilled. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored: every call returns all stored receipts in one response. With
        // reset false, the Amazon SDK returns only purchases since the previous call.
        RequestId requestId = new RequestId();
        PurchaseUpdatesResponse response;
        synchronized (LOCK) {
            response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                    userData, new ArrayList<>(receipts));
        }
        deliver(l -> l.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult != FulfillmentResult.FULFILLED) {
            return;
        }
        synchronized (LOCK) {
            for (Iterator<Receipt> it = receipts.iterator(); it.hasNext(); ) {
                Receipt receipt = it.next();
                if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE) {
                    it.remove();
                }
            }
        }
    }

    private interface Delivery {
        void to(PurchasingListener listener);
    }

    private static void deliver(Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PurchasingListener current = listener;
            if (current != null) {
                delivery.to(current);
            }
        });
    }

    // The test store: only tests call these.

    /** Offers a product for sale. */
    public static void putProduct(Product product) {
        synchronized (LOCK) {
            catalog.put(product.getSku(), product);
        }
    }

    /** Sets how the next purchases end, and the user they are made for. */
    public static void setPurchaseOutcome(PurchaseResponse.RequestStatus status, UserData user) {
        synchronized (LOCK) {
            purchaseStatus = status;
            userData = user;
        }
    }

    /** Back to the start: nothing for sale, nothing bought, purchases fail, no listener. */
    public static void reset() {
        synchronized (LOCK) {
            catalog.clear();
            receipts.clear();
            purchaseStatus = PurchaseResponse.RequestStatus.FAILED;
            userData = null;
        }
        listener = null;
        pendingPurchasesEnabled = false;
    }
}
