// Stand-in for Huawei Mobile Services' OdidResult (HMS is not served by any registry here): not the
// real SDK; holds an open device id.
package com.huawei.hms.support.api.opendevice;

public class OdidResult {
    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
