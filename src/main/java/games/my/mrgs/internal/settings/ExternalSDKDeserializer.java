package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the element of MRGService.xml that holds the params of the other SDKs: each child element
 * becomes a JSONObject keyed by its tag name.
 */
final class ExternalSDKDeserializer {

    private ExternalSDKDeserializer() {
    }

    @NonNull
    static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    @NonNull
    Map<String, JSONObject> deserialize(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException, JSONException {
        parser.require(XmlPullParser.START_TAG, null, null);
        return readChildren(parser);
    }

    /**
     * Reads the element at the current START_TAG: attributes become string fields, child elements
     * become nested objects keyed by their tag names. Leaves the parser at its END_TAG.
     */
    @NonNull
    static JSONObject readElement(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException, JSONException {
        parser.require(XmlPullParser.START_TAG, null, null);
        JSONObject json = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            json.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        for (Map.Entry<String, JSONObject> child : readChildren(parser).entrySet()) {
            json.put(child.getKey(), child.getValue());
        }
        return json;
    }

    /** Reads the child elements up to the current element's END_TAG, each keyed by its tag name. */
    @NonNull
    private static Map<String, JSONObject> readChildren(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException, JSONException {
        Map<String, JSONObject> children = new LinkedHashMap<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                children.put(parser.getName(), readElement(parser));
            }
        }
        return children;
    }
}
