package games.my.mrgs.billing;

/**
 * Purchase flow metrics.
 */
public final class BillingMetrics
{
    private BillingMetrics()
    {

    }

    public static void logPurchasingEvent() {
        throw new UnsupportedOperationException("Billing core");
    }

    public static void logConsumingFailedEvent() {
        throw new UnsupportedOperationException("Billing core");
    }

    public static void logPendingEvent() {
        throw new UnsupportedOperationException("Billing core");
    }

    public static void logFailedEvent() {
        throw new UnsupportedOperationException("Billing core");
    }

    public static void logPurchasedEvent() {
        throw new UnsupportedOperationException("Billing core");
    }
}
