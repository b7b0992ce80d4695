/*
 * Holds the service parameters, the remaining XML sections as JSON objects keyed by name, and
 * per-class module parameters, with one shared default instance. readXmlConfig opens
 * MRGService.xml from the assets, and parse fills serviceParams and xmlParams from it.
 * saveSettings persists serviceParams to SharedPreferences as Base64 text of MRGS.encode output.
 * latestOptions restores them through readLatestOptions only when nothing is set. setOptions and
 * setExtSdkOptions overwrite the in-memory state directly.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class holds {@link MRGServiceParams}, the rest of the xml params and the {@link MRGSModuleParams}
 */
public final class MRGSSettings {

    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    private static final String TAG = "MRGSSettings";

    /**
     * Name configuration file that is located in {@code assets} folder 
     */
    private static final String CONFIG_FILE_NAME = "MRGService.xml";

    private static final String CONFIG_TAG_ROOT = "MRGService";

    /**
     * Process-wide instance returned by getDefault; the constructor is package-private, so other
     * instances can only be created inside this package.
     */
    private static final MRGSSettings DEFAULT = new MRGSSettings();

    /**
     * Name of the {@link SharedPreferences} file
     */
    private static final String SERVICE_PREF_NAME = CONFIG_TAG_ROOT;
    /**
     * saveSettings and readLatestOptions must use the same preferences file and key for the params
     * to round-trip.
     */
    private static final String SERVICE_PARAMS_KEY = "service_params";

    /**
     * The map contains module params keyed by their class
     */
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();

    /**
     * The field stores the current {@link MRGServiceParams}
     */
    private volatile MRGServiceParams serviceParams;

    /**
     * Part of Xml that is not described by {@link MRGServiceParams} and {@link MRGSModuleParams} models
     */
    private Map<String, JSONObject> xmlParams = new HashMap<>();

    /** Can be created only internally */
    MRGSSettings() {

    }

    /**
     * Expects the root MRGService element, then the service options element, then the element read
     * by ExternalSDKDeserializer. Any failure inside the try is logged, reported to the
     * integration check under the file name, and turned into false; the finally closes the stream
     * on both paths. If the second step fails, serviceParams has already been replaced.
     */
    private boolean parse(InputStream inputStream, String privatePath, String cachePath) throws XmlPullParserException, IOException {

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(new InputStreamReader(inputStream));
        try {
            // nextTag skips the prolog and whitespace to the first start tag, and require throws
            // unless that tag is MRGService, which sends control to the catch.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_ROOT);
            parser.nextTag();

            // parse services params
            serviceParams = OptionsXmlDeserializer.newInstance(privatePath, cachePath).deserialize(parser);

            // parse other parameters
            parser.nextTag();
            // The preceding nextTag moves from where the options deserializer stopped to the next
            // tag, which this deserializer reads.
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
            MRGSIntegrationCheck.getInstance().addProblems(CONFIG_FILE_NAME, e.getLocalizedMessage());
            return false;
        } finally {
            inputStream.close();
        }

        // everything succeed
        return true;
    }


    /**
     * Reverses saveSettings: it Base64-decodes the stored string, passes it through MRGS.decode
     * with the same key bytes and parses the JSON. It returns null when nothing is stored or the
     * JSON is invalid.
     */
    private MRGServiceParams readLatestOptions(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
        String encodedParams = sharedPreferences.getString(SERVICE_PARAMS_KEY, null);

        if (MRGSStringUtils.isEmpty(encodedParams)) {
            return null;
        }

        byte[] paramsData =
                MRGS.decode(Base64.decode(encodedParams, Base64.DEFAULT),
                            MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());

        try {
            return MRGServiceParams.from(new JSONObject(new String(paramsData)));
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " + e);
            return null;
        }
    }

    /**
     * Returns the live map, so later setExtSdkOptions calls are visible through it.
     */
    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        return modulesParams;
    }

    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    /**
     * Only the root of the assets folder is listed, and any error yields false.
     */
    public boolean isXmlConfigExist(Context context) {
        try {
            AssetManager assets = context.getAssets();
            String[] files = assets.list("");
            return Arrays.asList(files).contains(CONFIG_FILE_NAME);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    /**
     * Uses double-checked locking on the volatile field. Params already set by parse or setOptions
     * are returned without reading preferences. When nothing is stored, the field stays null, so
     * the next call reads again.
     */
    public MRGServiceParams latestOptions(final Context context) {
        if (serviceParams == null) {
            synchronized (this) {
                if (serviceParams == null) {
                    serviceParams = readLatestOptions(context);
                }
            }
        }
        return serviceParams;
    }

    /**
     * A missing asset makes open throw IOException, which yields false; privatePath and cachePath
     * are passed through to OptionsXmlDeserializer.
     */
    public boolean readXmlConfig(Context context, String privatePath, String cachePath) {
        try {
            AssetManager assets = context.getAssets();
            InputStream configStream = assets.open(CONFIG_FILE_NAME);

            return parse(configStream, privatePath, cachePath);

        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    /**
     * Does nothing while serviceParams is null. apply writes the preference asynchronously, and a
     * JSON failure only logs, leaving any previously stored value in place.
     */
    public void saveSettings(final Context context) {
        if (serviceParams != null) {
            try {
                final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

                String dstData = Base64.encodeToString(MRGS.encode(serviceParams.toJson().toString().getBytes(), key.getBytes()),
                                                       Base64.DEFAULT);

                final SharedPreferences sharedPreferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(SERVICE_PARAMS_KEY, dstData).apply();

            } catch (JSONException e) {
                MRGSLog.d("MRGService#saveSettings: " + e);
            }
        }
    }

    /**
     * Each entry is copied and keyed by its runtime class, so a later entry of the same class
     * replaces an earlier one. Null entries are skipped, and a null or empty list leaves the map
     * unchanged rather than clearing it.
     */
    public void setExtSdkOptions(List<MRGSModuleParams> extSdkOptions) {
        if (extSdkOptions == null || extSdkOptions.isEmpty()) {
            return;
        }
        for (MRGSModuleParams params : extSdkOptions) {
            if (params != null) {
                modulesParams.put(params.getClass(), params.copy());
            }
        }
    }

    /**
     * Passing null makes the next latestOptions call reload from preferences.
     */
    public void setOptions(MRGServiceParams serviceParams) {
        this.serviceParams = serviceParams;
    }
}
