package games.my.mrgs.billing.internal;

/**
 * A purchase of one product, with the developer payload given for it.
 */
public final class PurchaseRequest<P>
{
    private final P product;
    private final String developerPayload;

    public PurchaseRequest(P product, String developerPayload) {
        this.product = product;
        this.developerPayload = developerPayload;
    }

    public P getProduct() {
        return product;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
