/*
 * A saved validated transaction as JSON. The constructor requires all four keys and throws
 * JSONException when any is missing or of the wrong type. toJson writes the same keys, so its
 * output can be read back by the constructor.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A validated transaction as saved by TransactionStorage: the product, its user, the save time in
 * Unix seconds and the server validation response.
 */
public final class StoredTransaction
{
    private static final String PRODUCT_ID = "productId";
    private static final String USER_ID = "userId";
    private static final String TIMESTAMP = "timestamp";
    private static final String ORIGINAL_JSON = "originalJson";

    private final String productId;
    private final String userId;
    private final long timestamp;
    private final JSONObject originalJson;

    public StoredTransaction(JSONObject json) throws JSONException {
        this.productId = json.getString(PRODUCT_ID);
        this.userId = json.getString(USER_ID);
        // getLong also accepts a numeric string and throws if the value isn't a number.
        this.timestamp = json.getLong(TIMESTAMP);
        this.originalJson = json.getJSONObject(ORIGINAL_JSON);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(PRODUCT_ID, productId);
        json.put(USER_ID, userId);
        json.put(TIMESTAMP, timestamp);
        json.put(ORIGINAL_JSON, originalJson);
        return json;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject originalJson() {
        return originalJson;
    }
}
