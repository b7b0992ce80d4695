package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A page of the MyGames Hub, given by its query parameters.
 */
public class MRGSMyGamesHubPage {

    private final Map<String, String> params = new HashMap<>();

    @NonNull
    public Map<String, String> getParams() {
        return params;
    }
}
