// Stand-in for the Amazon Appstore SDK's LicensingListener: not the real SDK; the licence callback.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
