package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.StoreServiceBilling;

/**
 * The billing of the SAMSUNG platform, over the store's device purchase service, with the params
 * SamsungBillingHelper resolved (null when none were configured).
 */
final class SamsungBilling extends StoreServiceBilling
{
    final MRGSSamsungBillingParams params;

    static SamsungBilling newInstance(MRGSSamsungBillingParams params) {
        return new SamsungBilling(params);
    }

    private SamsungBilling(MRGSSamsungBillingParams params) {
        super("samsung");
        this.params = params;
    }
}
