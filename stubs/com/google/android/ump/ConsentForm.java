// Stand-in for the consent platform's ConsentForm (com.google.android.ump), which no registry here
// serves: not the real SDK. Only its dismissal callback type.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
