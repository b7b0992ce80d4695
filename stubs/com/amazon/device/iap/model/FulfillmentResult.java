// Stand-in for the Amazon Appstore SDK's FulfillmentResult: not the real SDK.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
