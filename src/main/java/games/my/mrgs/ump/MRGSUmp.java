package games.my.mrgs.ump;

/**
 * Consent collection through the user messaging platform.
 */
public abstract class MRGSUmp {

    /**
     * Why consent initialization was skipped.
     */
    public enum InitializationSkipReason {
    }
}
