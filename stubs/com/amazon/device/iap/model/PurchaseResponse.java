// Stand-in for the Amazon Appstore SDK's PurchaseResponse: not the real SDK; a value holding what
// it is given.
package com.amazon.device.iap.model;

/**
 * Holds the request id, status, receipt and user data it is given and returns each unchanged,
 * checking none.
 */
public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED,
        PENDING
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", receipt=" + receipt + ", userData=" + userData + '}';
    }
}
