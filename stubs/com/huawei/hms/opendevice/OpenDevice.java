// Stand-in for Huawei Mobile Services' OpenDevice (HMS is not served by any registry here): not the
// real SDK. No HMS Core runs beside it, so every open device id request completes as failed, with
// the exception telling why.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public final class OpenDevice {
    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return () -> new FailedTask<>(
                new IllegalStateException("HMS Core open device id service is not available on this device"));
    }

    private static final class FailedTask<TResult> extends Task<TResult> {
        private final Exception exception;

        FailedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public TResult getResult() {
            throw new IllegalStateException(exception);
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
