// Stand-in for Huawei Mobile Services' OpenDevice (HMS is not served by any registry here): not the
// real SDK. No HMS Core runs beside it, so every open device id request completes as failed, with
// the exception telling why, unless a test's own call (setOdid) gives it the id the service would hold.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public final class OpenDevice {
    private static volatile String odid;

    private OpenDevice() {
    }

    /** Test control: the open device id the service holds; null for none. */
    public static void setOdid(String odid) {
        OpenDevice.odid = odid;
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return () -> {
            String given = odid;
            return given != null ? new CompletedTask<>(new OdidResult(given), null) : new CompletedTask<>(null,
                    new IllegalStateException("HMS Core open device id service is not available on this device"));
        };
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) {
                throw new IllegalStateException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
