// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (HMS is not served by any registry
// here): not the real SDK. No HMS Core runs beside this stand-in, so it reports the service missing.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
