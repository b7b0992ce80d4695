/*
 * Persists one AuthToken in a file under the app's writable path. write() Base64-encodes the
 * token's JSON, passes it through MRGS.encode with a key from MRGSDefine, and writes the bytes;
 * read() reverses those steps. Both directions log and swallow failures, so callers see only null
 * from read() or a silently skipped write.
 */
package games.my.mrgs.internal.auth;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Класс для обработки чтения/записи AuthToken в файл
 */

final class AuthStorage {
    private static final String AUTH_TOKEN_FILE_NAME = "oauth_token.dat";

    public void clear() {
       MRGSFileManager.deleteFileSilently(new File(getFilePath()));
    }

    private String getFilePath() {
        // The file name is concatenated directly onto the path returned by MRGSFileManager.
        return MRGSFileManager.getWritableAppPath() + AUTH_TOKEN_FILE_NAME;
    }

    /**
     * Returns null when the file is absent, when decoding yields null, or when any step throws,
     * for example on malformed JSON.
     */
    public AuthToken read() {

        try {
            byte[] encrypted = MRGSFileManager.readFile(getFilePath());
            if (encrypted == null) {
                return null;
            }
            String key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER);
            byte[] decrypted = MRGS.decode(encrypted, key.getBytes());
            if (decrypted == null) {
                return null;
            }

            String authTokenBase = new String(Base64.decode(decrypted, Base64.DEFAULT));
            return new AuthToken(new JSONObject(authTokenBase));

        } catch (Exception e) {
            MRGSLog.error("API couldn't restore oauth token, cause: ", e);
        }

        return null;
    }

    public void write(AuthToken token) {

        try {
            JSONObject object = token.toJson();
            // The order matters: Base64 first, then encode. read() mirrors it with decode first,
            // then Base64 decode.
            byte[] src = object.toString().getBytes();
            String key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER);
            src = Base64.encode(src, Base64.DEFAULT);
            src = MRGS.encode(src, key.getBytes());
            MRGSFileManager.writeFile(src, getFilePath());
        } catch (Exception e) {
            MRGSLog.error("API couldn't save oauth token, cause: ", e);
        }
    }
}
