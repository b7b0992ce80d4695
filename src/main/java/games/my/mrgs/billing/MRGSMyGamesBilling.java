/*
 * Public face of the MyGames web billing. A single static delegate is created when the class
 * loads, and getInstance always hands back that same object, which the billing module later gives
 * the real implementation.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * MyGames web billing API. getInstance() returns one MyGamesBillingDelegate for the process.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling
{
    /**
     * Built eagerly and final, so callers that arrive before init share the same delegate.
     */
    private static final MyGamesBillingDelegate delegate = new MyGamesBillingDelegate();

    public static MRGSMyGamesBilling getInstance() {
        return delegate;
    }

    public abstract void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback);

    public abstract void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                                   BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback);

    public abstract void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback);

    public abstract void setBrowserModeEnabled(boolean enable);
}
