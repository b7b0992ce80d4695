package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * MyGames web billing. It keeps its own delegate, auto-restore and browser mode state.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling
{
    private volatile MRGSBillingDelegate delegate;
    private volatile boolean autoRestore;
    private volatile boolean browserModeEnabled;

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        autoRestore = enabled;
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void buyItem(String productId) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public String getBillingName() {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                          BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void restoreTransaction() {
        throw new UnsupportedOperationException("Web billing");
    }

    @Override
    public void setBrowserModeEnabled(boolean enable) {
        browserModeEnabled = enable;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }
}
