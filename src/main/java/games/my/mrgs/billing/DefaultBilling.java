/*
 * MRGSBilling.getInstance creates this while no billing has been installed. Each action logs the
 * same message, and the ones that expect an answer also call the delegate if one is set. The
 * queries return empty results: no products, null product info and false availability.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing for a platform without a store: nothing is available, every request is answered
 * through the delegate with a "billing not available" error.
 */
final class DefaultBilling extends MRGSBilling
{
    private static final String NOT_AVAILABLE = "MRGSBilling billing is not available on this platform";

    /**
     * Null until setDelegate runs, so calls made before that only log and report nothing.
     */
    private MRGSBillingDelegate delegate;

    static DefaultBilling newInstance() {
        return new DefaultBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d(NOT_AVAILABLE);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.d(NOT_AVAILABLE);
        if (delegate != null) {
            // The failed transaction carries the product id and payload but no transaction id and
            // no raw result.
            delegate.onPurchaseFail(new MRGSBillingEntities.MRGSBankTransaction(productId, null, developerPayload, null), notAvailable());
        }
    }

    @Override
    public String getBillingName() {
        return "none";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // A new list is returned on each call, so a caller may change it without affecting later
        // calls.
        return new ArrayList<>();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return null;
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
        if (delegate != null) {
            delegate.onReceiveProductsError(notAvailable());
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(NOT_AVAILABLE);
        if (delegate != null) {
            // Restore answers with a count of 0 rather than an error, so the delegate sees an
            // empty restore.
            delegate.onTransactionsRestoreCompleted(0);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    private static MRGSError notAvailable() {
        // Every error here has code 0 and the same message.
        return MRGSBillingError.MRGSBillingError(0, NOT_AVAILABLE);
    }
}
