// Stand-in for a device app store's in-app purchase service (Huawei AppGallery IAP, ONE store IAP,
// Samsung Galaxy Store IAP, Facebook cloud-gaming catalog): not any real SDK. No registry here
// serves them and each needs its store app on the device. Answers on the main thread: no products
// and every purchase unpaid, unless a test's own call defines products (putProduct) and marks them
// paid (setPaid). Paid purchases stay owned until consumed. In the operation mode "test_failure"
// (Samsung's, setOperationMode) every request is answered with a failure.
package storestub;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StoreService {

    public interface Callback<T> {
        void onResult(T result, String error);
    }

    private static final Map<String, StoreService> STORES = new HashMap<>();

    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private String operationMode;

    private StoreService() {
    }

    public static synchronized StoreService get(String store) {
        StoreService service = STORES.get(store);
        if (service == null) {
            service = new StoreService();
            STORES.put(store, service);
        }
        return service;
    }

    /** The defined products among the ids asked for (fields productId, title, description, price, currency, priceMicros, type). */
    public synchronized void queryProducts(Set<String> productIds, Callback<List<JSONObject>> callback) {
        if (failsAll(callback, new ArrayList<>())) {
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        for (String id : productIds) {
            if (products.containsKey(id)) {
                found.add(products.get(id));
            }
        }
        answer(callback, found, null);
    }

    /** A purchase {purchaseId, productId, developerPayload} when the product is paid; an error otherwise. */
    public synchronized void purchase(String productId, String developerPayload, Callback<JSONObject> callback) {
        if (failsAll(callback, null)) {
            return;
        }
        if (!products.containsKey(productId) || !paid.contains(productId)) {
            answer(callback, null, "Purchase of " + productId + " is not paid.");
            return;
        }
        try {
            JSONObject purchase = new JSONObject().put("purchaseId", UUID.randomUUID().toString())
                    .put("productId", productId).put("developerPayload", developerPayload);
            owned.put(purchase.getString("purchaseId"), purchase);
            answer(callback, purchase, null);
        } catch (JSONException e) {
            answer(callback, null, e.toString());
        }
    }

    public synchronized void ownedPurchases(Callback<List<JSONObject>> callback) {
        if (failsAll(callback, new ArrayList<>())) {
            return;
        }
        answer(callback, new ArrayList<>(owned.values()), null);
    }

    public synchronized void consume(String purchaseId, Callback<Boolean> callback) {
        if (failsAll(callback, false)) {
            return;
        }
        boolean consumed = owned.remove(purchaseId) != null;
        answer(callback, consumed, consumed ? null : "Unknown purchase " + purchaseId);
    }

    /** The store's operation mode ("production", "test", "test_failure"; null: production). */
    public synchronized void setOperationMode(String mode) {
        operationMode = mode;
    }

    /** Only tests call this. */
    public synchronized void putProduct(JSONObject product) throws JSONException {
        products.put(product.getString("productId"), product);
    }

    /** Only tests call this: purchases of the product succeed (paid) or fail (unpaid). */
    public synchronized void setPaid(String productId, boolean isPaid) {
        if (isPaid) {
            paid.add(productId);
        } else {
            paid.remove(productId);
        }
    }

    /** Only tests call this. */
    public synchronized void reset() {
        products.clear();
        paid.clear();
        owned.clear();
    }

    /** In "test_failure" answers with the given empty result and a failure, and returns true. */
    private <T> boolean failsAll(Callback<T> callback, T empty) {
        if ("test_failure".equals(operationMode)) {
            answer(callback, empty, "The request failed in operation mode " + operationMode + ".");
        }
        return "test_failure".equals(operationMode);
    }

    private static <T> void answer(Callback<T> callback, T result, String error) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result, error));
    }
}
