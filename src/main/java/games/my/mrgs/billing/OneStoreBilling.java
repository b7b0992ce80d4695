package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.StoreServiceBilling;

/**
 * The billing of the ONESTORE platform, over the store's device purchase service.
 */
final class OneStoreBilling
{
    private OneStoreBilling()
    {

    }

    static MRGSBilling newInstance() {
        return new StoreServiceBilling("onestore");
    }
}
