package games.my.mrgs.billing;

/**
 * A purchased store product with the purchase's transaction id and raw purchase info.
 */
class BillingProduct extends MRGSBillingProduct
{
    String transactionId;
    String rawPurchaseInfo;
}
