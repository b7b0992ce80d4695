/*
 * The convenience overloads of buyItem and isBillingAvailable funnel into the abstract ones, so an
 * implementation supplies only those. The chosen billing lives in one shared static field.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Store billing API. getInstance() returns the billing that the billing module chose for the
 * configured platform, or a DefaultBilling before the module is initialized.
 */
public abstract class MRGSBilling
{
    /**
     * The field is package-private so billing code in this package can install its choice. It is
     * volatile so that a write on one thread is seen by getInstance on another.
     */
    static volatile MRGSBilling instance;

    public static MRGSBilling getInstance() {
        MRGSBilling billing = instance;
        // The fallback is stored, so later calls return the same DefaultBilling until billing code
        // replaces the field.
        if (billing == null) {
            billing = new DefaultBilling();
            instance = billing;
        }
        return billing;
    }

    public abstract void autoRestoreTransactions(boolean enabled);

    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // The request's fields are passed on unchanged, and a null request throws
        // NullPointerException.
        buyItem(request.getProductId(), request.getDeveloperPayload());
    }

    public void buyItem(String productId) {
        // A purchase made this way has a null developer payload.
        buyItem(productId, null);
    }

    public abstract void buyItem(String productId, String developerPayload);

    public abstract String getBillingName();

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String productId);

    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // With a null callback, availability is not checked at all.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    public abstract boolean isBillingAvailable(Context context);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void restoreTransaction();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public interface MRGSBillingAvailableCallback
    {
        void onAvailable(boolean available);
    }
}
