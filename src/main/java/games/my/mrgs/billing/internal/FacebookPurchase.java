package games.my.mrgs.billing.internal;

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

    static FacebookPurchase fromJson(JSONObject json) {
        return new FacebookPurchase(json);
    }
}
