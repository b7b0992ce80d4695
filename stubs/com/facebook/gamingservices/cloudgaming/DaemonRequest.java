// Stand-in for the Facebook SDK's cloud gaming DaemonRequest: not the real SDK; it only holds the
// callback type through which the daemon's answers arrive.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {
    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
