/*
 * Exposes one MyGames session through the MRGSMyGames API. MyGamesKt does the network work and
 * calls back with credentials, which are kept in a volatile field that the getters read and that
 * stays null until the first callback. openHub passes the current user and token along. The
 * subscription calls go straight to MyGamesKt, with Java callbacks wrapped into Kotlin functions
 * that return Unit.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import kotlin.Unit;

/**
 * MyGames session of one project. The credentials come from the session-token check that
 * MyGamesKt runs.
 */
public class MyGamesImpl extends MRGSMyGames {

    private final String encodePasteboardKey;
    private final MyGamesKt myGamesKt;
    private volatile boolean hideBrandOccurrences;
    @Nullable
    private volatile MRGSCredentials credentials;

    public MyGamesImpl(String appId, String encodePasteboardKey, MRGSMyGamesAuthParams params) {
        this.encodePasteboardKey = encodePasteboardKey;
        // Whatever the callback receives replaces the stored credentials, so a null clears the
        // session and the getters return null again.
        this.myGamesKt = new MyGamesKt(appId, params, credentials -> {
            this.credentials = credentials;
            return Unit.INSTANCE;
        });
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        this.hideBrandOccurrences = hide;
    }

    public void onAppStart() {
        myGamesKt.restoreAndRunSessionTokenChecking();
    }

    @Nullable
    @Override
    public MRGSAccessToken getAccessToken() {
        // The volatile field is read once into a local, so the null check and the call use the
        // same object even if the callback swaps credentials in between.
        MRGSCredentials credentials = this.credentials;
        return credentials != null ? credentials.getAccessToken() : null;
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        MRGSCredentials credentials = this.credentials;
        return credentials != null ? credentials.getUser() : null;
    }

    @Override
    public void openHub(@Nullable MRGSMyGamesHubPage page, @Nullable String placement) {
        myGamesKt.openHub(page, getCurrentUser(), getAccessToken(), placement);
    }

    @Override
    public void isSubscribed(BiConsumer<Boolean, MRGSError> callback) {
        myGamesKt.isSubscribed(callback);
    }

    @Override
    public void subscribe(Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> callback) {
        // A null callback stays null rather than being wrapped, so MyGamesKt receives no callback
        // for it.
        myGamesKt.subscribe(activity, email, callback == null ? null : error -> {
            callback.accept(error);
            return Unit.INSTANCE;
        });
    }
}
