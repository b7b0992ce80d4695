package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.FacebookBilling;

/**
 * The billing of the FACEBOOK_CLOUD platform.
 */
final class FacebookCloudBilling
{
    private FacebookCloudBilling()
    {

    }

    static MRGSBilling newInstance() {
        return new FacebookBilling();
    }
}
