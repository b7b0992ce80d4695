/*
 * Facebook cloud billing built on the store-service base under the name "facebook_cloud". Products
 * still come from the base class, while purchase, restore and consume go through the Facebook
 * cloud-gaming library. A bought purchase is turned into a receipt and sent for validation;
 * fulfill then consumes consumables by their purchase token. The failed helper turns a Facebook
 * error in a library response into a failed purchase.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook cloud billing: purchases are bought, restored and consumed through the Facebook
 * cloud-gaming library; a library error fails the purchase or the restore with the Facebook error.
 */
public final class FacebookBilling extends StoreServiceBilling
{
    /**
     * Every library call here is made with the application context.
     */
    private final Context context = MRGService.getAppContext();
    private final Collector<List<FacebookPurchase>> collector = new FacebookTransactionCollector(context);

    public FacebookBilling() {
        super("facebook_cloud");
    }

    @Override
    public void restorePurchases() {
        collector.collect(new ResultCallback<List<FacebookPurchase>>() {
            @Override
            public void onSuccess(List<FacebookPurchase> result) {
                // A purchase that can't be turned into a receipt is logged and skipped, so the
                // rest are still restored.
                final List<Receipt> receipts = new ArrayList<>();
                for (FacebookPurchase purchase : result) {
                    try {
                        receipts.add(purchase.toReceipt());
                    } catch (Exception e) {
                        MRGSLog.error("FacebookBilling skips purchase", e);
                    }
                }
                notifyTransactionsRestored(receipts);
            }

            @Override
            public void onFailed(MRGSError error) {
                notifyPurchaseFailed(error, null, null, null);
                // An empty restore follows the error, so restore listeners get an answer on
                // failure too.
                notifyTransactionsRestored(Collections.emptyList());
            }
        });
    }

    @Override
    public void purchase(Activity activity, PurchaseRequest<Product> request) {
        final Product product = request.getProduct();
        try {
            // putOpt leaves out developerPayload when it is null.
            InAppPurchaseLibrary.makePurchase(context, new JSONObject().put("productID", product.getSku())
                    .putOpt("developerPayload", request.getDeveloperPayload()), response -> {
                try {
                    if (!failed(response, product, null, null)) {
                        // fromJson requires productID and purchaseToken; if either is missing, the
                        // JSONException below fails the purchase.
                        sendForValidation(product, FacebookPurchase.fromJson(response.getJSONObject()).toReceipt());
                    }
                } catch (JSONException e) {
                    notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, e.toString()), product, null, null);
                }
            });
        } catch (JSONException e) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, e.toString()), product, null, null);
        }
    }

    @Override
    public void fulfill(Product product, Receipt receipt, ValidationResultV2 validationResult) {
        // A missing product or a non-consumable needs no consume and is fulfilled at once.
        if (product == null || !ProductType.CONSUMABLE.value().equals(product.getType())) {
            notifyFulfilled(product, receipt, validationResult);
            return;
        }
        try {
            // The receipt's transaction id is the Facebook purchase token, so it identifies the
            // purchase to consume.
            InAppPurchaseLibrary.consumePurchase(context, new JSONObject().put("purchaseToken", receipt.getTransactionId()), response -> {
                if (!failed(response, product, receipt, validationResult)) {
                    notifyFulfilled(product, receipt, validationResult);
                }
            });
        } catch (JSONException e) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, e.toString()), product, receipt, validationResult);
        }
    }

    /**
     * Returns true after reporting the Facebook error code and message; callers go on only when it
     * returns false.
     */
    private boolean failed(GraphResponse response, Product product, Receipt receipt, ValidationResultV2 validationResult) {
        final FacebookRequestError error = response.getError();
        if (error != null) {
            notifyPurchaseFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()), product, receipt, validationResult);
        }
        return error != null;
    }
}
