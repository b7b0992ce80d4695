package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.utils.MRGSPair;

import java.util.List;
import java.util.Set;

/**
 * A store's billing: P is its product, R its receipt. Subclasses report store results through
 * the notify methods.
 */
public abstract class AbstractBilling<P, R>
{
    private final String billingName;

    protected AbstractBilling(String billingName) {
        this.billingName = billingName;
    }

    public String getBillingName() {
        return billingName;
    }

    public abstract void restorePurchases();

    public abstract void purchase(Activity activity, PurchaseRequest<P> request);

    public abstract void fulfill(P product, R receipt, ValidationResultV2 validationResult);

    public abstract void requestProductData(Set<? extends MRGSPair<String, String>> productsInfo);

    public abstract void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void openSubscriptionManager(Activity activity);

    /**
     * May return null when the store validates purchases another way.
     */
    public abstract HttpRequest createRequest(P product, R validatedPurchase) throws Exception;

    void notifyProductsLoaded(List<P> products, List<String> invalidProductIds) {
        throw new UnsupportedOperationException("Billing core");
    }

    void notifyProductsFailed(MRGSError error) {
        throw new UnsupportedOperationException("Billing core");
    }

    void notifyPurchasePending(P product, R receipt) {
        throw new UnsupportedOperationException("Billing core");
    }

    void notifyPurchaseFailed(MRGSError error, P product, @Nullable R receipt, @Nullable ValidationResultV2 validationResult) {
        throw new UnsupportedOperationException("Billing core");
    }

    void notifyFulfilled(P product, R receipt, ValidationResultV2 validationResult) {
        throw new UnsupportedOperationException("Billing core");
    }

    void notifyTransactionsRestored(List<R> receipts) {
        throw new UnsupportedOperationException("Billing core");
    }
}
