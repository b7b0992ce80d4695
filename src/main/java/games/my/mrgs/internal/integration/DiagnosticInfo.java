package games.my.mrgs.internal.integration;

/**
 * One module's part of the integration report. Subclasses keep a private no-arg constructor and
 * are created once each by {@link MRGSIntegrationCheck#getDiagnosticInfo(Class)}.
 */
public abstract class DiagnosticInfo {

    /**
     * The module's state, for the report.
     */
    public abstract String getIntegrationResult();

    /**
     * Advice for the developer; an empty string means there is nothing to recommend.
     */
    public abstract String getRecommendations();

    public abstract String getSettingsInfo();

    public abstract boolean hasSettings();
}
