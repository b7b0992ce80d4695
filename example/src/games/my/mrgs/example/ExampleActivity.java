/*
 * Starts the SDK with this screen's intent and writes the results of some public SDK getters to
 * standard output, so that a test run can read them. onCreate prints the values read right after
 * start. onResume prints the values read once the screen is resumed.
 */
package games.my.mrgs.example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

/**
 * The example host app's one screen: starts the SDK against the server named by the "host" extra
 * and prints what a few public calls return.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGServiceParams params = new MRGServiceParams("example-app", "example-secret", MRGSPlatform.ANDROID);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        // Without the extra, the params keep the default server and SSL stays on. With the extra,
        // SSL is turned off for the given host.
        if (host != null) {
            params.setHost(host);
            params.setUseSSL(false);
        }
        // Runs before the prints, so every value below is read after start has been called.
        MRGService.start(this, params);

        print("MRGService.getInstance().isInitialized()", MRGService.getInstance().isInitialized());
        print("MRGSApplication.getInstance().getAppId()", MRGSApplication.getInstance().getAppId());
        print("MRGSApplication.getInstance().getPackageName()", MRGSApplication.getInstance().getPackageName());
        print("MRGSDevice.getInstance().getPlatform()", MRGSDevice.getInstance().getPlatform());
        print("MRGSDevice.getInstance().getLanguage()", MRGSDevice.getInstance().getLanguage());
        // The OpenUDID comes through a callback, so its line may print after the other lines.
        MRGSDevice.getInstance().getOpenUDID(id -> print("MRGSDevice.getInstance().getOpenUDID(..)", id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        print("MRGService.getInstance().isAppActive()", MRGService.getInstance().isAppActive());
        print("MRGService.getInstance().getCurrentActivity()", MRGService.getInstance().getCurrentActivity());
        print("MRGSApplication.getInstance().getInstallTime()", MRGSApplication.getInstance().getInstallTime());
    }

    /**
     * Also used by ExampleRun. It prints "call -> result", and a null result prints as "null".
     */
    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
