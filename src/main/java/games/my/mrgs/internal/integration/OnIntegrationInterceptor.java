package games.my.mrgs.internal.integration;

/**
 * Lets a module add fields to the integration check request and read the server's answer.
 */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
