package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * The social login MRGS was last told of: its provider, and the user and token info of it.
 */
public final class MRGSSocial {

    @Nullable
    private static volatile String socialId;
    @Nullable
    private static volatile Bundle userInfo;

    private MRGSSocial() {
    }

    public static void onLogin(String socialId) {
        MRGSLog.d("MRGSSocial login with " + socialId);
        MRGSSocial.socialId = socialId;
    }

    public static void setUserInfo(Bundle info) {
        userInfo = new Bundle(info);
    }
}
