// Stand-in for the Facebook SDK's cloud gaming InAppPurchaseLibrary: not the real SDK. The real one
// asks the cloud gaming daemon, a host program that is not here, so every request is answered, on
// the main thread, with an error saying the daemon cannot be reached. A test's own call may put
// purchases in its place (setPurchases) and mark products paid (setPaid); then a purchase of a paid
// product is added to those purchases until consumed, and nothing else is bought.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InAppPurchaseLibrary {
    private static JSONArray purchases;
    private static final Set<String> paid = new HashSet<>();

    private InAppPurchaseLibrary() {
    }

    public static synchronized void getPurchases(Context context, DaemonRequest.Callback callback) {
        final JSONArray current = new JSONArray();
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            current.put(purchases.opt(i));
        }
        answer(callback, purchases == null ? unavailable() : new GraphResponse(current));
    }

    /** The purchase {productID, purchaseToken, developerPayload} of a paid product; an error otherwise. */
    public static synchronized void makePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        final String productId = parameters.optString("productID");
        if (purchases == null || !paid.contains(productId)) {
            answer(callback, purchases == null ? unavailable() : error("Purchase of " + productId + " is not paid."));
            return;
        }
        try {
            final JSONObject purchase = new JSONObject().put("productID", productId)
                    .put("purchaseToken", UUID.randomUUID().toString()).putOpt("developerPayload", parameters.opt("developerPayload"));
            purchases.put(purchase);
            answer(callback, new GraphResponse(purchase));
        } catch (JSONException e) {
            answer(callback, error(e.toString()));
        }
    }

    /** Removes the purchase with the given purchaseToken and answers with it; an error if there is none. */
    public static synchronized void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        final String token = parameters.optString("purchaseToken");
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            if (token.equals(purchases.optJSONObject(i).optString("purchaseToken"))) {
                answer(callback, new GraphResponse((JSONObject) purchases.remove(i)));
                return;
            }
        }
        answer(callback, purchases == null ? unavailable() : error("Unknown purchase " + token));
    }

    /** Only tests call this: the purchases the daemon holds from now on (null: the daemon error). */
    public static synchronized void setPurchases(JSONArray testPurchases) {
        purchases = testPurchases;
    }

    /** Only tests call this: purchases of the product succeed (paid) or fail (unpaid). */
    public static synchronized void setPaid(String productId, boolean isPaid) {
        if (isPaid) {
            paid.add(productId);
        } else {
            paid.remove(productId);
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(new FacebookRequestError(FacebookRequestError.INVALID_ERROR_CODE, message));
    }

    private static GraphResponse unavailable() {
        return error("The cloud gaming daemon is not available.");
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
