// Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse: not the real SDK; a value holding
// what it is given.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Holds the request id, status, user data and receipt list it is given and returns each as is,
 * uncopied.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData,
                                   List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", userData=" + userData + ", receipts=" + receipts + '}';
    }
}
