package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.StandardCharsets;

/**
 * Turns an MRGSMap or MRGSList into bytes (UTF-8 JSON text) and back.
 */
public class MRGSArchive {

    private final Object object;

    private MRGSArchive(Object object) {
        this.object = object;
    }

    public static MRGSArchive archiveWithObject(Object object) {
        return new MRGSArchive(object);
    }

    /**
     * Returns null for anything other than an MRGSMap or MRGSList.
     */
    public byte[] encodeObject() {
        String text = null;
        if (object instanceof MRGSMap) {
            text = MRGSJson.stringWithMap((MRGSMap) object);
        } else if (object instanceof MRGSList) {
            text = MRGSJson.stringWithList((MRGSList) object);
        }
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns an MRGSMap or MRGSList, or null for null or undecodable data.
     */
    public static Object unarchiveObjectWithData(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return MRGSJson.mapWithString(text);
        }
        if (text.startsWith("[")) {
            return MRGSJson.listWithString(text);
        }
        return null;
    }
}
