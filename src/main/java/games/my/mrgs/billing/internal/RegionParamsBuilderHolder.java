/*
 * Non-instantiable holder of a builder that collects a store country code. The builder's build
 * wraps that code in a RegionParams, the builder's only product. A null or unset code is kept as
 * null.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams;

public final class RegionParamsBuilderHolder
{
    private RegionParamsBuilderHolder()
    {

    }

    public static final class RegionParamsBuilderImpl extends MRGSMyGamesBillingRequestRegionParams.Builder
    {
        private String storeCountryCode;

        @Override
        public MRGSMyGamesBillingRequestRegionParams.Builder setStoreCountryCode(final String storeCountryCode) {
            this.storeCountryCode = storeCountryCode;
            return this;
        }

        @Override
        public MRGSMyGamesBillingRequestRegionParams build() {
            return new RegionParams(storeCountryCode);
        }
    }

    private static final class RegionParams extends MRGSMyGamesBillingRequestRegionParams
    {
        private final String storeCountryCode;

        RegionParams(String storeCountryCode) {
            this.storeCountryCode = storeCountryCode;
        }

        @Override
        public String getStoreCountryCode() {
            return storeCountryCode;
        }
    }
}
