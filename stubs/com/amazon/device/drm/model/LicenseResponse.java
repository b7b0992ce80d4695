// Stand-in for the Amazon Appstore SDK's LicenseResponse: not the real SDK; the answer to a licence
// check, which the stand-in always refuses.
package com.amazon.device.drm.model;

import com.amazon.device.iap.model.RequestId;

public final class LicenseResponse {
    public enum RequestStatus {
        NOT_LICENSED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public LicenseResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
