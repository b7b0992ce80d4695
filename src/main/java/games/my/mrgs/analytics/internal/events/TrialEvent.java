package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.MRGSMap;

import java.util.Map;

/**
 * Parameters of the af_start_trial event, built from the POST map of a BankCheckReceipt upload.
 */
public final class TrialEvent {

    private TrialEvent() {}

    public static TrialEvent newEvent(MRGSMap postParams) {
        throw new UnsupportedOperationException("Analytics module");
    }

    public Map<String, Object> toMap() {
        throw new UnsupportedOperationException("Analytics module");
    }
}
