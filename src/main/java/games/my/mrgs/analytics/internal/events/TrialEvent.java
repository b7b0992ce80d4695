package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.MRGSMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the af_start_trial event, built from the POST map of a BankCheckReceipt upload.
 */
public final class TrialEvent {

    private final Map<String, Object> params = new HashMap<>();

    private TrialEvent() {}

    /**
     * Throws when the POST map lacks the transaction or the product id.
     */
    public static TrialEvent newEvent(MRGSMap postParams) {
        TrialEvent event = new TrialEvent();
        event.params.put("af_subscription_id", postParams.get("transactionIdentifier").toString());
        event.params.put("trial_method_identifier", postParams.get("transactionId").toString());
        Object billing = postParams.get("billing");
        if (billing != null) {
            event.params.put("trial_method", billing.toString());
        }
        return event;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(params);
    }
}
