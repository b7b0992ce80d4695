package games.my.mrgs.billing.internal;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

/**
 * An Amazon receipt with its user and developer payload. Pending purchases are wrapped too, so
 * the receipt is only read when asked for.
 */
public final class AmazonReceipt implements StoreReceipt
{
    private final Receipt receipt;
    private final UserData userData;
    private final String developerPayload;

    public AmazonReceipt(Receipt receipt, UserData userData, String developerPayload) {
        this.receipt = receipt;
        this.userData = userData;
        this.developerPayload = developerPayload;
    }

    public String getReceiptId() {
        return receipt.getReceiptId();
    }

    @Override
    public String getTransactionId() {
        return getReceiptId();
    }

    @Override
    public String getProductId() {
        return receipt.getSku();
    }

    public String getUserId() {
        return userData.getUserId();
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }
}
