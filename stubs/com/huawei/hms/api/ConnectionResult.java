// Stand-in for Huawei Mobile Services' ConnectionResult (HMS is not served by any registry here):
// not the real SDK; the status codes the stand-in availability check answers with.
package com.huawei.hms.api;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
