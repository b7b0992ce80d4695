package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facebook cloud billing: the purchases already made are restored from the Facebook
 * cloud-gaming library; a library error fails the restore with the Facebook error.
 */
public final class FacebookBilling extends StoreServiceBilling
{
    private final Collector<List<FacebookPurchase>> collector = new FacebookTransactionCollector(MRGService.getAppContext());

    public FacebookBilling() {
        super("facebook_cloud");
    }

    @Override
    public void restorePurchases() {
        collector.collect(new ResultCallback<List<FacebookPurchase>>() {
            @Override
            public void onSuccess(List<FacebookPurchase> result) {
                final List<Receipt> receipts = new ArrayList<>();
                for (FacebookPurchase purchase : result) {
                    try {
                        receipts.add(purchase.toReceipt());
                    } catch (Exception e) {
                        MRGSLog.error("FacebookBilling skips purchase", e);
                    }
                }
                notifyTransactionsRestored(receipts);
            }

            @Override
            public void onFailed(MRGSError error) {
                notifyPurchaseFailed(error, null, null, null);
                notifyTransactionsRestored(Collections.emptyList());
            }
        });
    }
}
