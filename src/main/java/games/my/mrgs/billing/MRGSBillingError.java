/*
 * Static factories that wrap a code and a message in an MRGSError. Each factory builds the same
 * kind of object, so the method name only tells the reader which billing the code comes from.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class MRGSBillingError
{
    private MRGSBillingError()
    {

    }

    public static MRGSError MRGSBillingError(int code, String message) {
        return new MRGSError(code, message);
    }

    /**
     * The code is the ordinal of the Amazon request status.
     */
    public static MRGSError amazon(int code, String message) {
        return new MRGSError(code, message);
    }

    public static MRGSError facebook(int code, String message) {
        return new MRGSError(code, message);
    }
}
