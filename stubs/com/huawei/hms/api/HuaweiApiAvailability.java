// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (HMS is not served by any registry
// here): not the real SDK. No HMS Core runs beside this stand-in, so it reports the service missing,
// unless a test's own call gave the stand-in services an id (AdvertisingIdClient.setAdvertisingIdInfo,
// OpenDevice.setOdid): then HMS Core counts as present.
package com.huawei.hms.api;

import android.content.Context;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.opendevice.OpenDevice;

import java.io.IOException;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context);
            return ConnectionResult.SUCCESS;
        } catch (IOException e) {
            return OpenDevice.getOpenDeviceClient(context).getOdid().isSuccessful()
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }
}
