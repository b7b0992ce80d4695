package games.my.mrgs.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module loaded by the core by class name: initialised once with the settings, then told about
 * the app's start.
 */
public abstract class MRGSLifecycleModule {

    public abstract String getName();

    /**
     * The SDK's version, which every module shares unless it says otherwise.
     */
    public String getVersion() {
        return "6.37.0";
    }

    public String getBuild() {
        return String.valueOf(11437);
    }

    /**
     * For example, "6.37.0:11437".
     */
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    public abstract boolean init(MRGService service,
                                 MRGServiceParams params,
                                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                 Map<String, JSONObject> jsonConfigs);

    public void onAppStart(Activity activity) {
    }

    /**
     * An activity started, or resumed as it does after getting a new intent.
     */
    public void onActivityIntent(Activity activity) {
    }
}
