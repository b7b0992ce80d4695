package games.my.mrgs.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareResult;

/**
 * Receives the result of a share flow.
 */
public interface ShareResultCallback {
    void onResult(MRGSShareResult result, MRGSError error);
}
