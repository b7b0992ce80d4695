package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/**
 * Purchase flow metrics: one billing metric record per step, the step in value1.
 */
public final class BillingMetrics
{
    // The billing metric code, apart from the consent (-20) and notification (-24) codes.
    private static final int METRIC_CODE_BILLING = -30;

    private BillingMetrics()
    {

    }

    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric(METRIC_CODE_BILLING, 1, 0, 0);
    }

    public static void logConsumingFailedEvent() {
        MRGSMetrics.addMetric(METRIC_CODE_BILLING, 2, 0, 0);
    }

    public static void logPendingEvent() {
        MRGSMetrics.addMetric(METRIC_CODE_BILLING, 3, 0, 0);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(METRIC_CODE_BILLING, 4, 0, 0);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(METRIC_CODE_BILLING, 5, 0, 0);
    }
}
