/*
 * The outcome of a share, which reports only whether the content was shared.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

public interface MRGSShareResult {

    enum Status {
        SHARED,
        NOT_SHARED
    }

    @NonNull
    Status getStatus();
}
