// Stand-in for the Amazon Appstore SDK's UserData: not the real SDK; a value holding what it is given.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "UserData{userId=" + userId + ", marketplace=" + marketplace + '}';
    }
}
