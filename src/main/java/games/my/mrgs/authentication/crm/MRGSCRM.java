/*
 * Exposes CRM subscriptions through one eagerly created instance backed by CRMWrapper, plus the
 * parameter types that callers build for it. Queries answer through callbacks that carry a result
 * and an MRGSError, while subscribe needs an activity and can take an error callback. Both
 * parameter types come from builders that fix the network at creation and take an optional user id
 * and email before build. The builder implementations sit in the internal package, so callers see
 * only these abstract types.
 */
package games.my.mrgs.authentication.crm;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.crm.internal.SubscribeParamsImpl;
import games.my.mrgs.authentication.crm.internal.SubscriptionUrlParamsImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * CRM subscriptions (Telegram, MyGames email). Until the authentication module is initialized
 * every call reports an error.
 */
public abstract class MRGSCRM {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking, unlike
     * the lazily created singletons of the other modules.
     */
    private static final MRGSCRM INSTANCE = new CRMWrapper();

    @NonNull
    public static MRGSCRM getInstance() {
        return INSTANCE;
    }

    public abstract void isSubscribed(@NonNull BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);

    /**
     * Unlike the one-argument overload, this one takes an explicit user id, which may be null.
     */
    public abstract void isSubscribed(@Nullable String userId, BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);

    public abstract void requestSubscriptionUrl(SubscriptionUrlParams params, BiConsumer<String, MRGSError> callback);

    public abstract void setOnSubscribedListener(@Nullable OnSubscribedListener listener);

    /**
     * This overload takes no callback, so errors from this call reach no caller code.
     */
    public abstract void subscribe(Activity activity, SubscribeParams params);

    public abstract void subscribe(Activity activity, SubscribeParams params, Consumer<MRGSError> callback);

    public interface OnSubscribedListener {
        void onSubscribed(List<MRGSCRMSubscription> subscriptions);
    }

    public static abstract class SubscribeParams {

        public static Builder newBuilder(MRGSCRMNetwork network) {
            return new SubscribeParamsImpl.Builder(network);
        }

        public abstract MRGSCRMNetwork getNetwork();

        public abstract String getUserId();

        public abstract String getEmail();

        public interface Builder {
            Builder setUserId(@Nullable String userId);

            Builder setEmail(@Nullable String email);

            SubscribeParams build();
        }
    }

    public static abstract class SubscriptionUrlParams {

        public static Builder newBuilder(MRGSCRMNetwork network) {
            return new SubscriptionUrlParamsImpl.Builder(network);
        }

        public abstract MRGSCRMNetwork getNetwork();

        public abstract String getUserId();

        public abstract String getEmail();

        public interface Builder {
            Builder setUserId(@Nullable String userId);

            Builder setEmail(@Nullable String email);

            SubscriptionUrlParams build();
        }
    }
}
