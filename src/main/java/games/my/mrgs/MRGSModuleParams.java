package games.my.mrgs;

/**
 * Settings of one module, keyed by their class.
 */
public abstract class MRGSModuleParams {

    public abstract MRGSModuleParams copy();
}
