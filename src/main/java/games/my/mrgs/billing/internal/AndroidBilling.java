package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

import java.util.List;

/**
 * Google Play billing.
 */
public final class AndroidBilling extends MRGSBilling
{
    private final Context context;

    public AndroidBilling(Context context) {
        this.context = context;
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void buyItem(String productId) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public String getBillingName() {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void restoreTransaction() {
        throw new UnsupportedOperationException("Google Play billing");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        throw new UnsupportedOperationException("Google Play billing");
    }
}
