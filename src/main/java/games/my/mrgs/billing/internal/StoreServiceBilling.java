/*
 * Base for stores reached through a StoreService picked by billing name. Each operation passes its
 * request to that service and turns the JSON answers into Product and Receipt wrappers, which read
 * their fields on each call. A purchase is sent for validation with its receipt. fulfill then
 * consumes consumables by purchase id, and it fulfills other purchases without a store call.
 * Subclasses may replace any of these steps.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import storestub.StoreService;

/**
 * Billing of a store reached through its device purchase service (Huawei, ONE store, Samsung,
 * Facebook cloud): products, purchases and owned purchases come from it (Facebook cloud buys,
 * restores and consumes through its own library); consumables are consumed once the server has
 * validated them.
 */
public class StoreServiceBilling extends AbstractBilling<StoreServiceBilling.Product, StoreServiceBilling.Receipt>
{
    protected final StoreService store;

    public StoreServiceBilling(String billingName) {
        super(billingName);
        // The service is chosen by the name given to the constructor, such as "facebook_cloud".
        store = StoreService.get(billingName);
    }

    @Override
    public void restorePurchases() {
        store.ownedPurchases((purchases, error) -> {
            // The error is reported, but the restore is still notified with the purchases
            // received.
            if (error != null) {
                notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, error), null, null, null);
            }
            final List<Receipt> receipts = new ArrayList<>();
            for (JSONObject purchase : purchases) {
                receipts.add(new Receipt(purchase));
            }
            notifyTransactionsRestored(receipts);
        });
    }

    @Override
    public void purchase(Activity activity, PurchaseRequest<Product> request) {
        final Product product = request.getProduct();
        store.purchase(product.getSku(), request.getDeveloperPayload(), (purchase, error) -> {
            // A null purchase means failure, with the store's error text.
            if (purchase == null) {
                notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, error), product, null, null);
                return;
            }
            sendForValidation(product, new Receipt(purchase));
        });
    }

    @Override
    public void fulfill(Product product, Receipt receipt, ValidationResultV2 validationResult) {
        // A product with no type field counts as consumable (see getType), so it is consumed here.
        if (product == null || !ProductType.CONSUMABLE.value().equals(product.getType())) {
            notifyFulfilled(product, receipt, validationResult);
            return;
        }
        store.consume(receipt.getTransactionId(), (consumed, error) -> {
            if (consumed) {
                notifyFulfilled(product, receipt, validationResult);
            } else {
                notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, error), product, receipt, validationResult);
            }
        });
    }

    @Override
    public void requestProductData(Set<? extends MRGSPair<String, String>> productsInfo) {
        // Only ids are sent; the requested types are dropped, and duplicate ids collapse into one.
        final Set<String> ids = new HashSet<>();
        for (MRGSPair<String, String> info : productsInfo) {
            ids.add(info.first);
        }
        store.queryProducts(ids, (found, error) -> {
            if (error != null) {
                notifyProductsFailed(MRGSBillingError.MRGSBillingError(0, error));
                return;
            }
            final List<Product> products = new ArrayList<>();
            for (JSONObject json : found) {
                products.add(new Product(json));
                // Found ids are removed, so what is left is missing: asking for a and b with a
                // found reports b.
                ids.remove(json.optString("productId"));
            }
            notifyProductsLoaded(products, new ArrayList<>(ids));
        });
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports true without asking the store.
        return true;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("MRGSBilling " + getBillingName() + " has no subscription manager");
    }

    @Override
    public HttpRequest createRequest(Product product, Receipt validatedPurchase) {
        // Returns null.
        return null;
    }

    public static final class Product extends BillingProduct
    {
        private final JSONObject json;

        Product(JSONObject json) {
            this.json = json;
        }

        @Override public String getTitle() { return json.optString("title"); }
        @Override public String getDescription() { return json.optString("description"); }
        @Override public String getPrice() { return json.optString("price"); }
        @Override public String getSku() { return json.optString("productId"); }
        /**
         * Defaults to the consumable code when the store gives no type.
         */
        @Override public String getType() { return json.optString("type", ProductType.CONSUMABLE.value()); }
        @Override public String getCurrency() { return json.optString("currency"); }
        @Override public String getPriceMicros() { return json.optString("priceMicros"); }
    }

    public static final class Receipt implements StoreReceipt
    {
        public final JSONObject json;

        public Receipt(JSONObject json) {
            this.json = json;
        }

        /**
         * The purchase id is the transaction id that fulfill uses for consume.
         */
        @Override public String getTransactionId() { return json.optString("purchaseId"); }
        @Override public String getProductId() { return json.optString("productId"); }
        /**
         * Null rather than an empty string when there is no payload.
         */
        @Override public String getDeveloperPayload() { return json.optString("developerPayload", null); }
    }
}
