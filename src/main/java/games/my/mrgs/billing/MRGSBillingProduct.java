package games.my.mrgs.billing;

/**
 * A bank product as loaded from the store.
 */
public abstract class MRGSBillingProduct
{
}
