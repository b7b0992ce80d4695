/*
 * Fetches the player's purchases from Facebook's cloud gaming in-app purchase library and hands
 * them to one result callback. collect stores the callback and starts the asynchronous request.
 * The response handler then calls either onFailed with a Facebook-coded error or onSuccess with
 * the parsed list.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class FacebookTransactionCollector implements Collector<List<FacebookPurchase>> {

    private final Context context;
    /**
     * Set in collect and read when the response arrives. A later collect replaces it, so any
     * earlier request still in flight would report to the newer callback.
     */
    private ResultCallback<List<FacebookPurchase>> callback;

    public FacebookTransactionCollector(Context context) {
        this.context = context;
    }

    @Override
    public void collect(ResultCallback<List<FacebookPurchase>> callback) {
        this.callback = callback;

        loadPurchases();
    }

    private void loadPurchases()
    {
        InAppPurchaseLibrary.getPurchases(context,response -> {
            final FacebookRequestError error = response.getError();

            if (error != null) {
                onError(error);
                return;
            }

            final JSONArray purchases = response.getJSONArray();
            deliverPurchases(purchases);
        });
    }

    private void onError(FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading transactions. Response message: " + error);
        callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
    }


    /**
     * A missing array is treated as no purchases, not as an error.
     */
    private void deliverPurchases(JSONArray purchases) {
        if (purchases != null) {
            callback.onSuccess(parsePurchases(purchases));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    private List<FacebookPurchase> parsePurchases(JSONArray purchases) {
        final List<FacebookPurchase> result = new ArrayList<>();

        // Each entry is parsed separately, and a bad entry is logged and skipped, so one malformed
        // purchase does not lose the rest.
        for (int i = 0; i < purchases.length(); i++) {
            try {
                result.add(FacebookPurchase.fromJson(purchases.getJSONObject(i)));
            } catch (Throwable e) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + e);
            }
        }
        return result;
    }
}
