/*
 * MRGSMyGames.getInstance returns this object, so callers can reach it before any session exists.
 * Each call reads the volatile base once into a local. With a base the call is delegated; without
 * one the getters return null, openHub only logs, and the subscription calls answer with an api
 * error. setBase only stores the reference, so the hide flag reaches the base only through
 * setHideBrandOccurrences calls made after it is installed.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Forwards to the MyGamesImpl that setBase installs; without one it has no session. The
 * hide-brand and localisation flags are held here, so they can be set before the base exists.
 */
public class MyGamesWrapper extends MRGSMyGames {

    private static final String NOT_INITIALIZED = "MRGSMyGames wasn't initialized.";

    @Nullable
    private volatile MyGamesImpl base;
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;

    /**
     * Passing null puts the wrapper back into the no-session state.
     */
    public void setBase(MyGamesImpl base) {
        this.base = base;
    }

    public boolean shouldHideBrandOccurrences() {
        return hideBrandOccurrences;
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        this.hideBrandOccurrences = hide;
        // The local copy keeps the check and the call on the same base if setBase runs meanwhile.
        MyGamesImpl base = this.base;
        if (base != null) {
            base.setHideBrandOccurrences(hide);
        }
    }

    public void setLocalisationEnabled(boolean enabled) {
        this.localisationEnabled = enabled;
    }

    /**
     * Without a base this does nothing, so the session-token check only starts if setBase ran
     * before onAppStart.
     */
    public void onAppStart() {
        MyGamesImpl base = this.base;
        if (base != null) {
            base.onAppStart();
        }
    }

    @Nullable
    @Override
    public MRGSAccessToken getAccessToken() {
        MyGamesImpl base = this.base;
        return base != null ? base.getAccessToken() : null;
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        MyGamesImpl base = this.base;
        return base != null ? base.getCurrentUser() : null;
    }

    @Override
    public void openHub(@Nullable MRGSMyGamesHubPage page, @Nullable String placement) {
        MyGamesImpl base = this.base;
        if (base != null) {
            base.openHub(page, placement);
        } else {
            MRGSLog.d(NOT_INITIALIZED);
        }
    }

    @Override
    public void isSubscribed(BiConsumer<Boolean, MRGSError> callback) {
        MyGamesImpl base = this.base;
        if (base != null) {
            base.isSubscribed(callback);
        } else {
            // False is reported along with the error, so a caller that ignores the error still
            // sees no subscription.
            callback.accept(false, AuthErrors.apiError(NOT_INITIALIZED));
        }
    }

    @Override
    public void subscribe(Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> callback) {
        MyGamesImpl base = this.base;
        if (base != null) {
            base.subscribe(activity, email, callback);
        } else if (callback != null) {
            callback.accept(AuthErrors.apiError(NOT_INITIALIZED));
        }
    }
}
