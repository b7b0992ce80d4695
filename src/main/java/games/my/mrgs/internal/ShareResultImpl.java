/*
 * An immutable share outcome made of a status and an optional target name. The status is exposed
 * through getStatus, and the target appears only in toString.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSShareResult;

/**
 * The outcome of a share flow.
 */
final class ShareResultImpl implements MRGSShareResult {
    @NonNull
    private final Status status;
    @Nullable
    private final String target;

    ShareResultImpl(@NonNull Status status, @Nullable String target) {
        this.status = status;
        this.target = target;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String toString() {
        // A missing target prints as "null".
        return "MRGSShareResult{status=" + status + ", target=" + target + "}";
    }
}
