/*
 * Product kinds, with the short codes that products and purchase types carry.
 */
package games.my.mrgs.billing.internal;

public enum ProductType
{
    CONSUMABLE("cons"),
    NON_CONSUMABLE("noncons"),
    SUBSCRIPTION("subs");

    private final String value;

    ProductType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
