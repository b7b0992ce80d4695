// Stand-in for the Amazon Appstore SDK's UserDataResponse: not the real SDK. The calling code only
// receives it and reads nothing, and the stand-in store never sends one.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    private UserDataResponse() {
    }
}
