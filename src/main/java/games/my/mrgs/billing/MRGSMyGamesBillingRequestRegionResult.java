package games.my.mrgs.billing;

/**
 * Result of a MyGames billing region check.
 */
public interface MRGSMyGamesBillingRequestRegionResult
{
    boolean isAvailable();
}
