/*
 * Holds the AppsFlyer settings of the analytics module as a mutable bean whose dev key is fixed
 * when it is created. Outside code gets instances only from init, which rejects a null or empty
 * key, so every instance carries a non-empty key. Forward payments and unified deep linking start
 * on; the other flags start off, the one-link is null and waitForTCF is 0. copy returns an
 * independent duplicate, and toString prints every field on its own tab-indented line.
 */
package games.my.mrgs.analytics;

import games.my.mrgs.MRGSModuleParams;

/**
 * AppsFlyer settings of the analytics module, given in code or read from the "AppsFlyer" section
 * of the settings.
 */
public class MRGSAppsFlyerParams extends MRGSModuleParams {

    /**
     * Final and set only through the private constructor; init checks it before construction, and
     * copy reuses a key that was already checked.
     */
    private final String devKey;
    private String appInviteOneLink;
    private boolean debuggable;
    private boolean forwardMetricsEnabled;
    /**
     * On by default, unlike the other boolean flags, which start false.
     */
    private boolean forwardPaymentsEnabled = true;
    private boolean useDeviceIdAsUserId;
    private boolean waitForCustomerUserIdEnabled;
    /**
     * Also on by default, so unified deep linking is used unless a caller turns it off.
     */
    private boolean unifiedDeepLinkingEnabled = true;
    private boolean uninstallMeasurementEnabled;
    /**
     * Seconds; the int default of 0 falls under the getter's rule that 0 or less means no wait.
     */
    private int waitForTCF;

    /**
     * Private so that outside code has to go through init and its key check.
     */
    private MRGSAppsFlyerParams(String devKey) {
        this.devKey = devKey;
    }

    /**
     * Throws IllegalArgumentException for a null or empty dev key.
     */
    public static MRGSAppsFlyerParams init(String devKey) {
        // The check sits here rather than in the constructor, so copy can build a duplicate
        // without checking an already valid key again.
        if (devKey == null || devKey.isEmpty()) {
            throw new IllegalArgumentException("AppsFlyer dev key cannot be null or empty.");
        }
        return new MRGSAppsFlyerParams(devKey);
    }

    public String getDevKey() {
        return devKey;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void setAppInviteOneLink(String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isForwardMetricsEnabled() {
        return forwardMetricsEnabled;
    }

    public void setForwardMetricsEnabled(boolean enabled) {
        this.forwardMetricsEnabled = enabled;
    }

    public boolean isForwardPaymentsEnabled() {
        return forwardPaymentsEnabled;
    }

    public void setForwardPaymentsEnabled(boolean enabled) {
        this.forwardPaymentsEnabled = enabled;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return useDeviceIdAsUserId;
    }

    public void setUseDeviceIdAsUserId(boolean useDeviceIdAsUserId) {
        this.useDeviceIdAsUserId = useDeviceIdAsUserId;
    }

    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    public void setWaitForCustomerUserIdEnabled(boolean enabled) {
        this.waitForCustomerUserIdEnabled = enabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean enabled) {
        this.unifiedDeepLinkingEnabled = enabled;
    }

    public boolean isUninstallMeasurementEnabled() {
        return uninstallMeasurementEnabled;
    }

    public void setUninstallMeasurementEnabled(boolean enabled) {
        this.uninstallMeasurementEnabled = enabled;
    }

    /**
     * Seconds that AppsFlyer start waits for consent; 0 or less means no wait.
     */
    public int getWaitForTCF() {
        return waitForTCF;
    }

    public void setWaitForTCF(int seconds) {
        this.waitForTCF = seconds;
    }

    /**
     * The covariant return type lets callers get an MRGSAppsFlyerParams without a cast.
     */
    @Override
    public MRGSAppsFlyerParams copy() {
        // Each field is copied by hand, so a new field must also be added here, or copies will
        // quietly fall back to that field's default.
        MRGSAppsFlyerParams copy = new MRGSAppsFlyerParams(devKey);
        copy.appInviteOneLink = appInviteOneLink;
        copy.debuggable = debuggable;
        copy.forwardMetricsEnabled = forwardMetricsEnabled;
        copy.forwardPaymentsEnabled = forwardPaymentsEnabled;
        copy.useDeviceIdAsUserId = useDeviceIdAsUserId;
        copy.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
        copy.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
        copy.uninstallMeasurementEnabled = uninstallMeasurementEnabled;
        copy.waitForTCF = waitForTCF;
        return copy;
    }

    @Override
    public String toString() {
        // One field per line, each starting with a newline and a tab, with the closing brace on
        // its own line.
        return "MRGSAppsFlyerParams:{" +
                "\n\tdevKey: " + devKey +
                "\n\tappInviteOneLink: " + appInviteOneLink +
                "\n\tdebuggable: " + debuggable +
                "\n\tforwardMetricsEnabled: " + forwardMetricsEnabled +
                "\n\tforwardPaymentsEnabled: " + forwardPaymentsEnabled +
                "\n\tuseDeviceIdAsUserId: " + useDeviceIdAsUserId +
                "\n\twaitForCustomerUserIdEnabled: " + waitForCustomerUserIdEnabled +
                "\n\tunifiedDeepLinkingEnabled: " + unifiedDeepLinkingEnabled +
                "\n\tuninstallMeasurementEnabled: " + uninstallMeasurementEnabled +
                "\n\twaitForTCF: " + waitForTCF +
                "\n}";
    }
}
