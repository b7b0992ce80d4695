/*
 * Runs the example activity through setup, pause and stop against a local SdkServer that knows the
 * app's id and secret. After each step it waits until the server has recorded the expected
 * requests. await polls by idling the main looper and matching the recorded paths and action query
 * values. The run then prints one summary line per recorded request, and the finally block stops
 * the server whether or not a step failed.
 */
package games.my.mrgs.example;

import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.MRGService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.SdkServer;

/**
 * Runs the example host app under Robolectric: the server stand-in on loopback, the app's screen
 * opened and then left, and what the server got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "example/AndroidManifest.xml")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        SdkServer server = SdkServer.start();
        server.addClient("example-app", "example-secret");
        // The config is registered before the screen opens, because the SDK requests the app's
        // config path during start.
        server.setConfig("example-app", new JSONObject().put("fbAdRevenueReporting", true));
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_HOST, server.url());
            // setup() runs create, start and resume, so both print groups of ExampleActivity run
            // here.
            ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // Waits until some request has the action applicationRun and some request has the
            // app's config path.
            await(server, "applicationRun", "/api/example-app/config");

            System.out.println("-- the user leaves the app");
            // Pausing and stopping the screen sends the app to the background. The next line
            // prints isAppActive after that.
            screen.pause().stop();
            ExampleActivity.print("MRGService.getInstance().isAppActive()", MRGService.getInstance().isAppActive());
            await(server, "applicationExit");

            // The action comes from the query string, while application and the session counters
            // come from the form body. Session fields print only when the form has a session key.
            for (SdkServer.Request request : server.requests()) {
                String action = request.query.get("action");
                System.out.println("server got: " + request.method + " " + request.path
                        + (action == null ? "" : " action=" + action + " application=" + request.form.get("application"))
                        + (request.form.containsKey("session") ? " session=" + request.form.get("session")
                        + " todaySession=" + request.form.get("todaySession") + " allSession=" + request.form.get("allSession") : ""));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs up to 100 rounds of idle plus a 100 ms sleep, about 10 s in all, before it fails. Each
     * round rebuilds the list from every recorded request.
     */
    private static void await(SdkServer server, String... actionsOrPaths) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Idling runs work posted to the main looper, so SDK tasks queued there can send their
            // requests.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            List<String> seen = new ArrayList<>();
            for (SdkServer.Request request : server.requests()) {
                seen.add(request.path);
                // A request without an action adds null to the list, and the given names never
                // equal null.
                seen.add(request.query.get("action"));
            }
            boolean all = true;
            for (String wanted : actionsOrPaths) {
                // Once one name is missing, all stays false. With no names given, await returns on
                // the first round.
                all &= seen.contains(wanted);
            }
            if (all) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the server got no " + String.join(" / ", actionsOrPaths));
    }
}
