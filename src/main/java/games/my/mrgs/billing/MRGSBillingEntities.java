/*
 * Groups the value types passed between callers, the billing implementations and the delegate. A
 * purchase request pairs a product id with a payload, and a products request collects id and type
 * pairs. A transaction keeps its fields package-private, so classes in the package, such as
 * BankTransaction, can set them.
 */
package games.my.mrgs.billing;

import games.my.mrgs.utils.MRGSPair;

import java.util.LinkedHashSet;
import java.util.Set;

public final class MRGSBillingEntities
{
    private MRGSBillingEntities()
    {

    }

    public static class MRGSBankPurchaseRequest
    {
        private final String productId;
        private final String developerPayload;

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }
    }

    /**
     * Product ids with their type: "cons", "noncons" or "subs".
     */
    public static class MRGSBankProductsRequest
    {
        /**
         * The LinkedHashSet keeps products in the order they were added and drops a pair equal to
         * one already present.
         */
        private final Set<MRGSPair<String, String>> products = new LinkedHashSet<>();

        /**
         * Returns this so calls can be chained. The type is not checked, so any string is stored.
         */
        public MRGSBankProductsRequest addProduct(String productId, String productType) {
            products.add(MRGSPair.create(productId, productType));
            return this;
        }

        public Set<MRGSPair<String, String>> getProducts() {
            // The live set is returned, so changes the caller makes also change the request.
            return products;
        }
    }

    /**
     * A store transaction; rawPurchaseResult is the server's validation answer when there is one.
     */
    public static class MRGSBankTransaction
    {
        String productId;
        String transactionId;
        String developerPayload;
        String rawPurchaseResult;

        /**
         * Leaves all four fields null for a subclass such as BankTransaction to fill.
         */
        public MRGSBankTransaction() {
        }

        public MRGSBankTransaction(String productId, String transactionId, String developerPayload, String rawPurchaseResult) {
            this.productId = productId;
            this.transactionId = transactionId;
            this.developerPayload = developerPayload;
            this.rawPurchaseResult = rawPurchaseResult;
        }

        public String getProductId() {
            return productId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        public String getRawPurchaseResult() {
            return rawPurchaseResult;
        }
    }
}
