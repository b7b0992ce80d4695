package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.StoreServiceBilling;

/**
 * The billing of the HUAWEI platform, over the store's device purchase service.
 */
final class HuaweiBilling
{
    private HuaweiBilling()
    {

    }

    static MRGSBilling newInstance() {
        return new StoreServiceBilling("huawei");
    }
}
