/*
 * Keeps the current user id and nickname in volatile fields and publishes every setUserId call on
 * a shared flow that replays the latest value to each new collector. setNickname changes only the
 * stored nickname and publishes nothing.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/**
 * The current MRGS user; every change is published on {@link #getOnUserChangedEvent()}.
 */
public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * A replay of 1 hands a late collector the last id. With 16 extra slots and DROP_OLDEST,
     * tryEmit never fails or waits, so a slow collector loses the oldest ids instead of blocking
     * setUserId.
     */
    @NonNull
    private final MutableSharedFlow<String> onUserChangedEvent =
            SharedFlowKt.MutableSharedFlow(1, 16, BufferOverflow.DROP_OLDEST);

    @Nullable
    private volatile String currentUserId;
    @Nullable
    private volatile String nickname;

    public MRGSUsersImpl() {
    }

    @Nullable
    @Override
    public String getCurrentUserId() {
        return currentUserId;
    }

    @Nullable
    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        MRGSLog.d("MRGSUsers#setUserId: " + userId);
        currentUserId = userId;
        // A null id is published as "", so collectors see "" both for no user and for an empty id.
        onUserChangedEvent.tryEmit(userId != null ? userId : "");
    }

    @Override
    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    /**
     * Emits the user id (or "" for none) on every user change.
     */
    @NonNull
    public Flow<String> getOnUserChangedEvent() {
        return onUserChangedEvent;
    }
}
