package games.my.mrgs.billing.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the Facebook Cloud purchases array, kept as received.
 */
final class FacebookPurchase
{
    private final JSONObject json;

    private FacebookPurchase(JSONObject json) {
        this.json = json;
    }

    static FacebookPurchase fromJson(JSONObject json) throws JSONException {
        json.getString("productID");
        json.getString("purchaseToken");
        return new FacebookPurchase(json);
    }

    /**
     * The purchase as a store receipt: its purchase token is the transaction id.
     */
    StoreServiceBilling.Receipt toReceipt() throws JSONException {
        return new StoreServiceBilling.Receipt(new JSONObject()
                .put("purchaseId", json.getString("purchaseToken"))
                .put("productId", json.getString("productID"))
                .putOpt("developerPayload", json.opt("developerPayload")));
    }
}
