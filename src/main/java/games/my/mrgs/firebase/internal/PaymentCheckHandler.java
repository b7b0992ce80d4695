package games.my.mrgs.firebase.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Handles payments_android_add responses for Firebase purchase reporting.
 */
final class PaymentCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public void uploadFinished(String response, MRGSMap requestInfo) {
        throw new UnsupportedOperationException("Firebase module");
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestInfo) {
    }
}
