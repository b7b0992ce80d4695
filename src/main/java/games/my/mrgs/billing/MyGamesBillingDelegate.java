/*
 * Exposes the MyGames billing API by forwarding every call to one swappable MRGSBilling instance,
 * which starts as a DefaultBilling and can be replaced through setBilling. Most methods pass
 * straight through. The region-availability calls need the current instance to be an
 * MRGSMyGamesBilling; otherwise they answer the callback at once with an error. Browser mode is
 * only forwarded when the instance is a MyGamesBillingImpl.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class MyGamesBillingDelegate extends MRGSMyGamesBilling
{
    /**
     * Target of all forwarding. It is declared as the general billing type, so MyGames-only
     * features have to check its runtime type before calling them.
     */
    private MRGSBilling billing;

    MyGamesBillingDelegate() {
        this.billing = new DefaultBilling();
    }

    /**
     * Replaces the target for all later calls. Nothing is copied from the previous instance, so a
     * delegate or auto-restore flag set earlier stays on the old object.
     */
    public void setBilling(MRGSMyGamesBilling billing) {
        this.billing = billing;
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        billing.autoRestoreTransactions(enabled);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        billing.buyItem(request);
    }

    @Override
    public void buyItem(String productId) {
        billing.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        billing.buyItem(productId, developerPayload);
    }

    @Override
    public String getBillingName() {
        return billing.getBillingName();
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return billing.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return billing.getProductInfo(productId);
    }

    @Override
    public void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback) {
        // The default target is only known as an MRGSBilling, so this check decides between the
        // real region check and the immediate error reply.
        if (billing instanceof MRGSMyGamesBilling) {
            ((MRGSMyGamesBilling)billing).isAvailableInCurrentRegion(callback);
        } else {
            final String error = "MRGSMyGamesBilling wasn't initialized yet";
            // The callback is always invoked, with a null result and an error of code 0 when the
            // target lacks MyGames support.
            callback.accept(null, MRGSBillingError.MRGSBillingError(0, error));
        }
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        billing.isBillingAvailable(context, callback);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return billing.isBillingAvailable(context);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        billing.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        billing.redeemPromoCode(promoCode);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        billing.requestProductsInfo(request);
    }

    @Override
    public void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                          BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        // Same fallback as isAvailableInCurrentRegion: no MyGames target means an immediate null
        // result with an error of code 0.
        if (billing instanceof MRGSMyGamesBilling) {
            ((MRGSMyGamesBilling)billing).requestRegionAvailability(params, callback);
        } else {
            final String error = "MRGSMyGamesBilling wasn't initialized yet";
            callback.accept(null, MRGSBillingError.MRGSBillingError(0, error));
        }
    }

    @Override
    public void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        // Parameterless variant with the same type check and error fallback.
        if (billing instanceof MRGSMyGamesBilling) {
            ((MRGSMyGamesBilling)billing).requestRegionAvailability(callback);
        } else {
            final String error = "MRGSMyGamesBilling wasn't initialized yet";
            callback.accept(null, MRGSBillingError.MRGSBillingError(0, error));
        }
    }

    @Override
    public void restoreTransaction() {
        billing.restoreTransaction();
    }

    @Override
    public void setBrowserModeEnabled(boolean enable) {
        // Silently does nothing for any other target type; no callback or error reports the
        // skipped setting.
        if (billing instanceof MyGamesBillingImpl) {
            ((MyGamesBillingImpl)billing).setBrowserModeEnabled(enable);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        billing.setDelegate(delegate);
    }
}
