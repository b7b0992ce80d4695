package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

final class HuaweiBilling extends MRGSBilling
{
    static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void buyItem(String productId) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public String getBillingName() {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void restoreTransaction() {
        throw new UnsupportedOperationException("Other stores");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        throw new UnsupportedOperationException("Other stores");
    }
}
