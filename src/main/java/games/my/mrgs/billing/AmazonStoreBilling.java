package games.my.mrgs.billing;

import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.AmazonBilling;

/**
 * The Amazon Appstore billing of the AMAZON platform.
 */
final class AmazonStoreBilling
{
    private AmazonStoreBilling()
    {

    }

    static MRGSBilling newInstance() {
        return new AmazonBilling(MRGService.getAppContext());
    }
}
