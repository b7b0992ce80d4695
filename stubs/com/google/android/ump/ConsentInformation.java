// Stand-in for the consent platform's ConsentInformation (com.google.android.ump), which no
// registry here serves: not the real SDK. An update answers at once: consent is required when the
// request's debug geography is EEA and not required otherwise; it fails with the error a test's own
// call (setUpdateFailure) gives.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    static final ConsentInformation INSTANCE = new ConsentInformation();

    private volatile int consentStatus;
    private volatile FormError updateFailure;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        FormError failure = updateFailure;
        if (failure != null) {
            failureListener.onConsentInfoUpdateFailure(failure);
            return;
        }
        ConsentDebugSettings settings = params.getConsentDebugSettings();
        consentStatus = settings != null && settings.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /** Not in the real SDK: a test's own call; updates fail with this error until it is set to null. */
    public void setUpdateFailure(FormError failure) {
        updateFailure = failure;
    }

    public @interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
