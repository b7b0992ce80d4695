/*
 * Checks BillingHelper's two readers of a payment answer, using this package's BillingResult and
 * Purchase types. parseResult maps the answer's status string to a response code and a message.
 * buildPurchaseResultJson combines a Bundle of purchase data with that status into Purchase JSON.
 */
package games.my.mrgs.billing.internal.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @Test
    public void parseResultMapsEachStatusToItsCode() {
        // successfulPurchase gives 0. failedPurchase gives 5, with a default message unless a
        // detail is given, in which case the detail becomes the message. cancelledPayment gives 1.
        // Any other status, text that is not JSON, and null all give 6.
        assertEquals(0, BillingHelper.parseResult("{\"status\":\"successfulPurchase\"}").getResponseCode());
        BillingResult failed = BillingHelper.parseResult("{\"status\":\"failedPurchase\"}");
        assertEquals(5, failed.getResponseCode());
        assertEquals("An internal error occurred.", failed.getMessage());
        assertEquals("card declined", BillingHelper.parseResult("{\"status\":\"failedPurchase\",\"detail\":\"card declined\"}").getMessage());
        assertEquals(1, BillingHelper.parseResult("{\"status\":\"cancelledPayment\"}").getResponseCode());
        assertEquals(6, BillingHelper.parseResult("{\"status\":\"other\"}").getResponseCode());
        assertEquals(6, BillingHelper.parseResult("not json").getResponseCode());
        assertEquals(6, BillingHelper.parseResult(null).getResponseCode());
    }

    @Test
    public void purchaseResultJsonCarriesBundleDataAndState() throws Exception {
        Bundle data = new Bundle();
        data.putString("product_id", "gems");
        data.putString("market_purchase_token", "tok");
        data.putString("developer_payload", "payload");

        // product_id comes from the bundle ("gems"), not from the answer ("other"), and the
        // answer's status field is not copied into the result.
        JSONObject ok = new JSONObject(BillingHelper.buildPurchaseResultJson(data,
                "{\"status\":\"successfulPurchase\",\"product_id\":\"other\"}"));
        assertEquals(Purchase.PurchaseState.PURCHASE_STATE_PURCHASED, ok.getInt(Purchase.PURCHASE_STATE_KEY));
        assertEquals("gems", ok.getString(Purchase.PRODUCT_ID_KEY));
        assertFalse(ok.has("status"));

        // A cancelled payment gives the pending state rather than an error.
        JSONObject cancelled = new JSONObject(BillingHelper.buildPurchaseResultJson(data, "{\"status\":\"cancelledPayment\"}"));
        assertEquals(Purchase.PurchaseState.PURCHASE_STATE_PENDING, cancelled.getInt(Purchase.PURCHASE_STATE_KEY));

        // An empty bundle, or an answer that is not JSON, yields null instead of JSON.
        assertNull(BillingHelper.buildPurchaseResultJson(new Bundle(), "{}"));
        assertNull(BillingHelper.buildPurchaseResultJson(data, "not json"));
    }
}
