/*
 * Contract for building server URLs. It holds a settable host and SSL flag, exposes the host,
 * scheme and API base addresses, and returns one endpoint URL per server call, most of them taking
 * the app id.
 */
package games.my.mrgs.internal;

/**
 * Builds the URLs of the SDK's server endpoints from the current host.
 */
public interface MRGSHost {

    String availablePaymentRegion(String appId);

    String cancelProfileDeletion(String appId);

    String checkEmail(String appId);

    String checkPromoCode(String appId);

    String complianceInfo(String appId);

    String createEmail(String appId);

    String deleteProfile(String appId);

    String getAPI();

    String getApiHost();

    String getConfig(String appId);

    String getGDPR();

    String getGEO();

    String getGdprPrivacyLink();

    String getGdprTermsLink();

    String getHost();

    String getMRGSHost();

    String getMetrics(String appId);

    String getOauth();

    String getSSLAPI();

    String getSSLMRGSHost();

    String getScheme();

    boolean isSSL();

    boolean isUsingDefaultHost();

    /**
     * Declared to throw IllegalArgumentException, so callers should expect it for arguments an
     * implementation rejects.
     */
    String makeEndpoint(String appId, String path) throws IllegalArgumentException;

    String mygamesProducts(String appId);

    String paymentSavePayload(String appId);

    String paymentsCatappult(String appId);

    String paymentsGoogle(String appId);

    String paymentsNotify(String appId);

    String paymentsPlutusCheck(String appId);

    String products(String appId);

    void setHost(String host);

    void setUseSSL(boolean useSSL);

    String validateGooglePurchase(String appId);
}
