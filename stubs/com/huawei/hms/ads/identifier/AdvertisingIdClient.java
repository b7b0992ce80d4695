// Stand-in for Huawei Mobile Services' ads-identifier AdvertisingIdClient (HMS is not served by any
// registry here): not the real SDK. No HMS Core runs beside it, so asking for the id fails with an
// IOException, as the SDK does when the identifier service cannot be reached, unless a test's own
// call (setAdvertisingIdInfo) gives it the id the service would hold.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /** Test control: the advertising id (with its limit-tracking flag) the service holds; null for none. */
    public static void setAdvertisingIdInfo(Info info) {
        AdvertisingIdClient.info = info;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info given = info;
        if (given == null) {
            throw new IOException("HMS Core advertising id service is not available on this device");
        }
        return given;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
