/*
 * Turns each MRGSBillingDelegate callback into a text line appended to the caller's list, which
 * StoresTest and WebBillingTest compare as exact strings. The list is kept by reference and is not
 * synchronized here.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.List;

/** Records what the billing delegate is told, one line an event. */
final class WebBillingTestDelegate implements MRGSBillingDelegate {
    private final List<String> events;

    WebBillingTestDelegate(List<String> events) {
        this.events = events;
    }

    @Override
    public void onReceiveProductsResponse(List<MRGSBillingProduct> products, List<String> invalidProductIds) {
        // Only invalid ids are printed, so "products []" means each requested id was found.
        events.add("products " + invalidProductIds);
    }

    @Override
    public void onReceiveProductsError(MRGSError error) {
        events.add("products error " + error.getDescription());
    }

    @Override
    public void onPurchaseComplete(MRGSBillingEntities.MRGSBankTransaction transaction) {
        // Java prints a missing id or payload as "null", e.g. "complete null null".
        events.add("complete " + transaction.getProductId() + " " + transaction.getDeveloperPayload());
    }

    @Override
    public void onPurchasePending(MRGSBillingEntities.MRGSBankTransaction transaction) {
        events.add("pending " + transaction.getProductId());
    }

    @Override
    public void onPurchaseFail(MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error) {
        // An empty description leaves a trailing space, e.g. "fail gems 1 ".
        events.add("fail " + transaction.getProductId() + " " + error.getCode() + " " + error.getDescription());
    }

    @Override
    public void onTransactionsRestoreCompleted(int count) {
        events.add("restored " + count);
    }
}
