// Stand-in for Huawei Mobile Services' OpenDeviceClient (HMS is not served by any registry here):
// not the real SDK; the client that is asked for the open device id.
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
