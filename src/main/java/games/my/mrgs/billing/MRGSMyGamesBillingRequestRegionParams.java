/*
 * Abstract region parameters carrying a store country code, created through a builder whose
 * concrete implementation comes from the internal RegionParamsBuilderHolder.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.RegionParamsBuilderHolder;

public abstract class MRGSMyGamesBillingRequestRegionParams {

    /**
     * Returns a new builder instance on every call.
     */
    public static Builder builder() {
        return new RegionParamsBuilderHolder.RegionParamsBuilderImpl();
    }

    public abstract String getStoreCountryCode();

    public static abstract class Builder {

        public abstract Builder setStoreCountryCode(final String storeCountryCode);

        public abstract MRGSMyGamesBillingRequestRegionParams build();
    }
}
