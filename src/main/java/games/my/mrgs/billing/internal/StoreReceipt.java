package games.my.mrgs.billing.internal;

/**
 * What the billing core reads from a store's receipt.
 */
public interface StoreReceipt
{
    String getTransactionId();

    String getProductId();

    String getDeveloperPayload();
}
