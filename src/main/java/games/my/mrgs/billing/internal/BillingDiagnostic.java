/*
 * Records whether the app has called the main billing entry points and turns that record into an
 * integration report. The three flags are set by loadProducts, buyProduct and restoreTransactions
 * and are never reset. getRecommendations adds one hint line for each entry point not yet called.
 * The settings output depends on Samsung billing params supplied through setParams.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class BillingDiagnostic extends DiagnosticInfo
{
    private static final String TAG = "MRGSBilling";
    private boolean isLoadProductsCalled;
    private boolean isBuyProductCalled;
    private boolean isRestoreTransactionsCalled;

    private MRGSSamsungBillingParams params;
    /**
     * The constructor is private, so instances can be created only from code inside this class.
     */
    private BillingDiagnostic() {}

    public void setParams(MRGSSamsungBillingParams params) {
        this.params = params;
    }

    public void loadProducts()
    {
        isLoadProductsCalled = true;
    }

    public void buyProduct()
    {
        isBuyProductCalled = true;
    }

    public void restoreTransactions()
    {
        isRestoreTransactionsCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is printed as true regardless of state.
        return  TAG + "{\n"+
                "\tisEnabled: " + true + "\n" +
                "\tisLoadProductsCalled: " + isLoadProductsCalled + "\n" +
                "\tisBuyProductCalled: " + isBuyProductCalled + "\n" +
                "\tisRestoreTransactionsCalled: " + isRestoreTransactionsCalled +"\n" +
                "}";
    }
    
    @Override
    public String getRecommendations()
    {
        // Hints are appended in a fixed order; the result is an empty string once all three entry
        // points have been called.
        String recommendations = "";
        if (!isLoadProductsCalled) {
            recommendations += "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products.\n";
        }
        if (!isBuyProductCalled) {
            recommendations += "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n";
        }
        if (!isRestoreTransactionsCalled) {
            recommendations += "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n";
        }
        return recommendations;
    }

    @Override
    public String getSettingsInfo()
    {
        // Without params there are no settings to show, so this returns an empty string and
        // hasSettings returns false.
        if (params == null) {
            return "";
        }
        return params.toString();
    }

    @Override
    public boolean hasSettings()
    {
        return params != null;
    }
}
