// Stand-in for the Amazon Appstore SDK's AppstoreSDKModes: not the real SDK.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes {
    SANDBOX,
    UNKNOWN
}
