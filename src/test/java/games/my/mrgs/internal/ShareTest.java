/*
 * Tests MRGSApplication.share through Robolectric's activity flow. Each accepted share starts
 * MRGSShareActivityProxy, whose create opens a chooser for result around a send intent.
 * Robolectric does not launch started activities, so each one is taken from the shadow application
 * and built by hand. The scenarios are refused empty and busy shares, a chooser result of OK, a
 * receiver broadcast before a cancelled chooser result, and a file outside the provider's paths.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSShareOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final List<String> results = new ArrayList<>();

    /**
     * Records each callback as its status, plus the error code when an error is given.
     */
    private void share(Application app, MRGSShareOptions options) {
        MRGSApplication.getInstance().share(app, options, (result, error) ->
                results.add(result.getStatus() + (error != null ? " " + error.getCode() : "")));
    }

    @Test
    public void shareReportsSharedOnceAndRefusesBusyAndEmptyShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        MRGSShareOptions options = new MRGSShareOptions();
        options.setText("hello");
        File file = new File(app.getFilesDir(), "shot.png");
        file.createNewFile();
        options.addFile(file);

        // Empty options are refused with -2. The first share with options starts the proxy, and
        // the second arrives while it is still open, so it is refused with -1.
        share(app, new MRGSShareOptions());
        share(app, options);
        share(app, options);
        // create runs the proxy's onCreate, which is what starts the chooser for result.
        ActivityController<MRGSShareActivityProxy> proxy =
                Robolectric.buildActivity(MRGSShareActivityProxy.class, shadowOf(app).getNextStartedActivity()).create();
        Intent chooser = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // The file is passed as a content URI rather than a file path.
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // An OK result from the chooser reports SHARED once.
        shadowOf(proxy.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("NOT_SHARED -2", "NOT_SHARED -1", "SHARED"), results);

        // A picked target is reported by the receiver; the chooser's own result then adds nothing.
        results.clear();
        share(app, options);
        proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, shadowOf(app).getNextStartedActivity()).create();
        chooser = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        // The broadcast reports SHARED first, so the cancelled chooser result that follows adds
        // nothing.
        app.sendBroadcast(new Intent(app, MRGSShareBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(proxy.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SHARED"), results);

        // A file outside the provider's paths fails to open; the next share opens all the same.
        results.clear();
        // A file in the no-backup directory fails with NOT_SHARED and no error code. The next
        // share still starts the proxy, so the busy state was cleared after that failure.
        MRGSShareOptions outside = new MRGSShareOptions();
        outside.addFile(new File(app.getNoBackupFilesDir(), "shot.png"));
        share(app, outside);
        Robolectric.buildActivity(MRGSShareActivityProxy.class, shadowOf(app).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();
        share(app, options);
        assertEquals(Arrays.asList("NOT_SHARED"), results);
        assertEquals(MRGSShareActivityProxy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
