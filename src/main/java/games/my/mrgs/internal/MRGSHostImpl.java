/*
 * Builds server URLs from a main host, kept with a trailing slash, and an API host, kept without
 * one, with the scheme chosen by the SSL flag. While the default host is set, both hosts come from
 * HostProvider, so they can change between calls. setHost switches to a custom host, derives the
 * API host from it and disables the provider. An empty value restores the defaults and enables the
 * provider again. Most endpoints are the API host plus "api/{app_id}/…" with the placeholder
 * replaced by the given app id.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStringUtils;

final class MRGSHostImpl implements MRGSHost {

    /**
     * Default value; isUsingDefaultHost compares against this exact string.
     */
    private String _host = "mrgs.my.games/";
    private String apiHost = "mrgs-api.my.games";
    private boolean _useSSL = true;

    /**
     * Scheme, API host, then "/", because getApiHost strips any trailing slash.
     */
    private String getMRGSApiHost() {
        return getScheme() + getApiHost() + "/";
    }

    @Override
    public String availablePaymentRegion(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/mygames/availability")
                .replace("{app_id}", appId);
    }

    @Override
    public String cancelProfileDeletion(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/support/cancelProfileDeletion/")
                .replace("{app_id}", appId);
    }

    @Override
    public String checkEmail(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/email/check/")
                .replace("{app_id}", appId);
    }

    @Override
    public String checkPromoCode(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/promocode/check")
                .replace("{app_id}", appId);
    }

    /**
     * Uses the main host with the query string built by hand; appId is appended as given.
     */
    @Override
    public String complianceInfo(String appId) {
        StringBuilder api = new StringBuilder();
        api.append(getMRGSHost());
        api.append("pub/projectComplianceInfo.php");
        api.append("?");
        api.append("appId=");
        api.append(appId);
        return api.toString();
    }

    @Override
    public String createEmail(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/email/create/")
                .replace("{app_id}", appId);
    }

    @Override
    public String deleteProfile(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/support/deleteProfile/")
                .replace("{app_id}", appId);
    }

    @Override
    public String getAPI() { return getMRGSHost() + getPubApi(); }

    @Override
    public String getApiHost() {
        String host;
        if (isUsingDefaultHost()) {
            host = HostProvider.getInstance().getCurrentApiHost();
        } else {
            host = apiHost;
        }

        // Drops one trailing slash so callers can add their own.
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    @Override
    public String getConfig(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/config")
                .replace("{app_id}", appId);
    }

    @Override
    public String getGDPR() {
        return getSSLMRGSHost() + getGDPRAPI();
    }

    /**
     * Relative path; getGDPR joins it to the https main host.
     */
    public String getGDPRAPI() {
        return "pub/gdpr.php";
    }

    @Override
    public String getGEO() {
        return getMRGSHost() + getGEOAPI();
    }

    public String getGEOAPI() {
        return "country2";
    }

    @Override
    public String getGdprPrivacyLink() {
        return getSSLMRGSHost() + "pub/privacy.php?lang=";
    }

    @Override
    public String getGdprTermsLink() {
        return getSSLMRGSHost() + "pub/terms.php?lang=";
    }

    @Override
    public String getHost() {
        String host;
        if (isUsingDefaultHost()) {
            String providerHost = HostProvider.getInstance().getCurrentHost();
            host = providerHost.endsWith("/") ? providerHost : providerHost + "/";
        } else {
            host = _host;
        }
        return host;
    }

    @Override
    public String getMRGSHost() {
        return getScheme() + getHost();
    }

    @Override
    public String getMetrics(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/event/metrics/add/")
                .replace("{app_id}", appId);
    }

    @Override
    public String getOauth() {
        return getMRGSHost() + "oauth/token/";
    }

    public String getPubApi() {
        return "pub/api.php";
    }

    @Override
    public String getSSLAPI() {
        return getSSLMRGSHost() + getPubApi();
    }

    @Override
    public String getSSLMRGSHost() {
        return "https://" + getHost();
    }

    @Override
    public String getScheme() {
        String scheme;

        if (_useSSL) {
            scheme = "https://";
        } else {
            scheme = "http://";
        }

        return scheme;
    }

    @Override
    public boolean isSSL() {
        return _useSSL;
    }

    @Override
    public boolean isUsingDefaultHost() {
        return "mrgs.my.games/".equals(_host);
    }

    @Override
    public String makeEndpoint(String appId, String path) throws IllegalArgumentException {
        // A null path becomes "", giving the base "api/{app_id}/".
        String endpoint = path == null ? "" : path;
        endpoint = "api/" + "{app_id}" + "/" + endpoint;
        endpoint = endpoint.replaceAll("/+", "/");

        return (getMRGSApiHost() + endpoint)
                .replace("{app_id}", appId);
    }

    @Override
    public String mygamesProducts(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/mygames/products")
                .replace("{app_id}", appId);
    }

    @Override
    public String paymentSavePayload(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/developer_payload/save")
                .replace("{app_id}", appId);
    }

    @Override
    public String paymentsCatappult(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/catappult/add")
                .replace("{app_id}", appId);
    }

    @Override
    public String paymentsGoogle(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/android/add")
                .replace("{app_id}", appId);
    }

    @Override
    public String paymentsNotify(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/notify")
                .replace("{app_id}", appId);
    }

    @Override
    public String paymentsPlutusCheck(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/plutus/check/")
                .replace("{app_id}", appId);
    }

    @Override
    public String products(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/products")
                .replace("{app_id}", appId);
    }

    @Override
    public void setHost(String host) {
        Log.d("MRGService", "#setHost: " + host);
        // Compares the raw argument with the current host, before any scheme stripping or slash
        // adding.
        if (getHost().equals(host)) {
            Log.d("MRGService", "setting host was skipped, cause: there's no changes");
            return;
        }

        if (MRGSStringUtils.isEmpty(host)) {
            Log.d("MRGService", "reset to default host");
            _host = "mrgs.my.games/";
            apiHost = "mrgs-api.my.games";

            HostProvider.getInstance().enable();
            return;
        }

        // The builder keeps the host without a scheme and without the added slash; it is reused
        // below to build the API host.
        StringBuilder builder = new StringBuilder(host);

        if (host.startsWith("https://")) {
            builder.delete(0, "https://".length());
        } else if (host.startsWith("http://")) {
            builder.delete(0, "http://".length());
        }

        _host = builder.toString();
        if (!_host.endsWith("/")) {
            _host += "/";
        }
        Log.d("MRGService", "custom host was setup " + _host);

        int idx = _host.indexOf('.');

        int lastIdx = _host.lastIndexOf('.');
        if (idx != -1 && idx != lastIdx) {
            apiHost = builder.insert(idx, "-api").toString();
        } else {
            apiHost = builder.toString();
        }
        Log.d("MRGService", "custom host was setup " + apiHost);

        // Also true when the custom value normalizes to the default host, in which case the
        // provider stays enabled.
        if (!isUsingDefaultHost()) {
            Log.d("MRGService", "Disable host provider, cause: used custom host.");

            HostProvider.getInstance().disable();
        }
    }

    @Override
    public void setUseSSL(boolean useSSL) {
        _useSSL = useSSL;
    }

    @Override
    public String validateGooglePurchase(String appId) {
        return (getMRGSApiHost() + "api/" + "{app_id}" + "/payments/android/purchase")
                .replace("{app_id}", appId);
    }

}
