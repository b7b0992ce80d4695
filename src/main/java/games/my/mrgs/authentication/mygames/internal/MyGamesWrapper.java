package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * Forwards to the MyGamesImpl that setBase installs; without one it has no session. The
 * hide-brand and localisation flags are held here, so they can be set before the base exists.
 */
public class MyGamesWrapper extends MRGSMyGames {

    @Nullable
    private volatile MyGamesImpl base;
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;

    public void setBase(MyGamesImpl base) {
        this.base = base;
    }

    public boolean shouldHideBrandOccurrences() {
        return hideBrandOccurrences;
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        this.hideBrandOccurrences = hide;
        MyGamesImpl base = this.base;
        if (base != null) {
            base.setHideBrandOccurrences(hide);
        }
    }

    public void setLocalisationEnabled(boolean enabled) {
        this.localisationEnabled = enabled;
    }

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
}
