/*
 * Adds setters so billing code can fill the transaction id and raw result after construction.
 */
package games.my.mrgs.billing;

final class BankTransaction extends MRGSBillingEntities.MRGSBankTransaction
{
    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }
}
