// Stand-in for the Amazon Appstore SDK's LicensingService: not the real SDK and no licence server.
// Every licence check is refused (NOT_LICENSED), answered on the main thread; the SDK mode stays
// UNKNOWN.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.model.RequestId;

public final class LicensingService {
    private LicensingService() {
    }

    public static RequestId verifyLicense(Context context, LicensingListener listener) {
        final RequestId requestId = new RequestId();
        final LicenseResponse response = new LicenseResponse(requestId, LicenseResponse.RequestStatus.NOT_LICENSED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(response));
        return requestId;
    }

    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.UNKNOWN.name();
    }
}
