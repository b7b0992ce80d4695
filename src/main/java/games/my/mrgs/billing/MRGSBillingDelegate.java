package games.my.mrgs.billing;

/**
 * Receives the results of billing calls.
 */
public interface MRGSBillingDelegate
{
}
