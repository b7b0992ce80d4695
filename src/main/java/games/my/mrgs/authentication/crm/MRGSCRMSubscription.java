package games.my.mrgs.authentication.crm;

import androidx.annotation.NonNull;

public interface MRGSCRMSubscription {
    @NonNull
    MRGSCRMNetwork getNetwork();

    /**
     * Unix time when the subscription became active.
     */
    long getSubscribedAt();
}
