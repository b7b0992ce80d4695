package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * Registry of the SDK modules: the name each reports and the class the core loads by reflection.
 */
public enum MRGSModules {
    ANALYTICS("MRGSAnalytics", "games.my.mrgs.analytics.internal.MRGSAnalyticsModule"),
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule"),
    FIREBASE("MRGSFirebase", "games.my.mrgs.firebase.internal.MRGSFirebaseModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule");

    @NonNull
    public final String moduleName;
    @NonNull
    final String className;

    MRGSModules(@NonNull String moduleName, @NonNull String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
