package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing for a platform without a store: nothing is available, every request is only logged.
 */
final class DefaultBilling extends MRGSBilling
{
    private static final String NOT_AVAILABLE = "MRGSBilling billing is not available on this platform";

    static DefaultBilling newInstance() {
        return new DefaultBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public String getBillingName() {
        return "none";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return new ArrayList<>();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return null;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.d(NOT_AVAILABLE);
    }
}
