package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.StoreServiceBilling;

/**
 * The billing of the SAMSUNG platform, over the store's device purchase service, with the params
 * SamsungBillingHelper resolved (null when none were configured); their mode is the store's.
 */
final class SamsungBilling extends StoreServiceBilling
{
    final MRGSSamsungBillingParams params;

    static SamsungBilling newInstance(MRGSSamsungBillingParams params) {
        return new SamsungBilling(params);
    }

    private SamsungBilling(MRGSSamsungBillingParams params) {
        super("samsung");
        this.params = params;
        store.setOperationMode(params != null && params.mode != null ? params.mode.modeName : null);
    }

    /**
     * The fulfilled purchase reaches the delegate as SamsungBillingHelper converts it.
     */
    @Override
    protected MRGSBillingEntities.MRGSBankTransaction completedTransaction(Product product, Receipt receipt,
                                                                          MRGSBillingEntities.MRGSBankTransaction transaction) {
        final BillingProduct purchased = new BillingProduct();
        purchased.transactionId = receipt.getTransactionId();
        purchased.rawPurchaseInfo = receipt.json.toString();
        return SamsungBillingHelper.toBankTransaction(purchased);
    }
}
