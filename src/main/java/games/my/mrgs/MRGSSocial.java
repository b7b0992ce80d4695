package games.my.mrgs;

import android.os.Bundle;

public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void onLogin(String socialId) {
        throw new UnsupportedOperationException("Google sign-in");
    }

    public static void setUserInfo(Bundle info) {
        throw new UnsupportedOperationException("Google sign-in");
    }
}
