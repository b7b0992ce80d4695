package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.MRGSMap;

import java.util.Map;

/**
 * Parameters of the af_subscribe event, built from the POST map of a BankCheckReceipt upload.
 */
public final class SubscriptionEvent {

    private SubscriptionEvent() {}

    public static SubscriptionEvent newEvent(MRGSMap postParams, boolean isEventSuccessful,
                                             boolean isInIntroductoryPeriod, boolean isTestPurchase) {
        throw new UnsupportedOperationException("Analytics module");
    }

    public Map<String, Object> toMap() {
        throw new UnsupportedOperationException("Analytics module");
    }
}
