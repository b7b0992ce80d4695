package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /**
     * The named private preferences file of the app context; the SDK must have its context set.
     */
    @NonNull
    public static SharedPreferences newInstance(@NonNull String name) {
        return MRGService.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
