package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Receives the results of billing calls.
 */
public interface MRGSBillingDelegate
{
    void onReceiveProductsResponse(List<MRGSBillingProduct> products, List<String> invalidProductIds);

    void onReceiveProductsError(MRGSError error);

    /**
     * A purchase or restored transaction validated by the server and fulfilled at the store.
     */
    void onPurchaseComplete(MRGSBillingEntities.MRGSBankTransaction transaction);

    void onPurchasePending(MRGSBillingEntities.MRGSBankTransaction transaction);

    void onPurchaseFail(MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error);

    /**
     * Answers each restoreTransaction call with the number of transactions the store returned.
     */
    void onTransactionsRestoreCompleted(int count);
}
