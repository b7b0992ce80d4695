package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MapUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the af_subscribe event, built from the POST map of a BankCheckReceipt upload.
 */
public final class SubscriptionEvent {

    private final Map<String, Object> params = new HashMap<>();

    private SubscriptionEvent() {}

    /**
     * Throws when the POST map lacks the transaction, the product id or the product's price.
     * The revenue is 0 for a test purchase and the offer price during an introductory period.
     */
    public static SubscriptionEvent newEvent(MRGSMap postParams, boolean isEventSuccessful,
                                             boolean isInIntroductoryPeriod, boolean isTestPurchase) {
        MRGSMap product = MapUtils.get(postParams, "product", new MRGSMap());
        double revenue = Double.parseDouble(product.get("price_amount_micros").toString()) * .000001;
        if (isTestPurchase) {
            revenue = 0.0d;
        } else if (isInIntroductoryPeriod) {
            MRGSMap offerPrice = MapUtils.get(product, "offerPrice", new MRGSMap());
            revenue = Double.parseDouble(offerPrice.get("price", revenue).toString());
        }

        SubscriptionEvent event = new SubscriptionEvent();
        event.params.put("af_order_id", postParams.get("transactionId").toString());
        event.params.put("af_subscription_id", postParams.get("transactionIdentifier").toString());
        event.params.put("af_revenue", revenue);
        event.params.put("af_currency", product.get("price_currency_code", "USD"));
        event.params.put("af_success", isEventSuccessful);
        return event;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(params);
    }
}
