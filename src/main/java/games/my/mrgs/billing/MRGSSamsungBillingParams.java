package games.my.mrgs.billing;

import games.my.mrgs.MRGSModuleParams;

/**
 * Samsung billing settings. Module params are keyed by their runtime class, so this class is
 * final and init() returns it exactly.
 */
public final class MRGSSamsungBillingParams extends MRGSModuleParams
{
    public enum OperationMode
    {
        PRODUCTION("production"),
        TEST("test"),
        TEST_FAILURE("test_failure");

        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }

    final OperationMode mode;

    private MRGSSamsungBillingParams(OperationMode mode) {
        this.mode = mode;
    }

    public static MRGSSamsungBillingParams init(OperationMode mode) {
        return new MRGSSamsungBillingParams(mode);
    }

    @Override
    public MRGSSamsungBillingParams copy() {
        return new MRGSSamsungBillingParams(mode);
    }

    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{" +
                "mode=" + (mode != null ? mode.modeName : null) +
                '}';
    }
}
