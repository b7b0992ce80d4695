package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the service options element of MRGService.xml into MRGServiceParams. Its attributes use
 * the names of MRGServiceParams' JSON form; the platform is matched case-insensitively and
 * defaults to ANDROID.
 */
final class OptionsXmlDeserializer {
    private static final String KEY_PLATFORM = "platform";

    private OptionsXmlDeserializer() {
    }

    @NonNull
    static OptionsXmlDeserializer newInstance(@NonNull String privatePath, @NonNull String cachePath) {
        return new OptionsXmlDeserializer();
    }

    @NonNull
    MRGServiceParams deserialize(@NonNull XmlPullParser parser) throws Exception {
        JSONObject json = ExternalSDKDeserializer.readElement(parser);
        String platform = json.optString(KEY_PLATFORM, MRGSPlatform.ANDROID.name());
        json.put(KEY_PLATFORM, platform.toUpperCase(Locale.US));
        return MRGServiceParams.from(json);
    }
}
