package games.my.mrgs.ump;

import games.my.mrgs.MRGSError;

/**
 * Callbacks of the consent flow, delivered on the UI thread.
 */
public interface MRGSUmpListener {

    void onConsentStatusReceived();

    void onError(MRGSError error);

    void onInitializationSkipped(MRGSUmp.InitializationSkipReason reason);

    void onReady();
}
