// Stand-in for the Amazon Appstore SDK's Receipt: not the real SDK; a value holding what it is given.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return "Receipt{receiptId=" + receiptId + ", sku=" + sku + ", productType=" + productType + '}';
    }
}
