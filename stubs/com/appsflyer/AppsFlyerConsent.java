// Stand-in for the AppsFlyer SDK's AppsFlyerConsent: not the real SDK; a value holding the consent
// answers it is given, each of which may be unknown (null).
package com.appsflyer;

/**
 * Holds four consent answers, each possibly null for unknown; the shorter constructors fill the
 * missing later answers with null, so forNonGDPRUser gives false with three nulls and forGDPRUser
 * leaves ad storage null.
 */
public final class AppsFlyerConsent {
    private final Boolean isUserSubjectToGDPR;
    private final Boolean hasConsentForDataUsage;
    private final Boolean hasConsentForAdsPersonalization;
    private final Boolean hasConsentForAdStorage;

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR) {
        this(isUserSubjectToGDPR, null, null, null);
    }

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage,
                            Boolean hasConsentForAdsPersonalization) {
        this(isUserSubjectToGDPR, hasConsentForDataUsage, hasConsentForAdsPersonalization, null);
    }

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage,
                            Boolean hasConsentForAdsPersonalization, Boolean hasConsentForAdStorage) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
        this.hasConsentForAdStorage = hasConsentForAdStorage;
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false);
    }

    public static AppsFlyerConsent forGDPRUser(Boolean hasConsentForDataUsage, Boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    public Boolean isUserSubjectToGDPR() {
        return isUserSubjectToGDPR;
    }

    public Boolean getHasConsentForDataUsage() {
        return hasConsentForDataUsage;
    }

    public Boolean getHasConsentForAdsPersonalization() {
        return hasConsentForAdsPersonalization;
    }

    public Boolean getHasConsentForAdStorage() {
        return hasConsentForAdStorage;
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent{isUserSubjectToGDPR=" + isUserSubjectToGDPR
                + ", hasConsentForDataUsage=" + hasConsentForDataUsage
                + ", hasConsentForAdsPersonalization=" + hasConsentForAdsPersonalization
                + ", hasConsentForAdStorage=" + hasConsentForAdStorage + '}';
    }
}
