/*
 * Tests device identification and file logging under Robolectric. setUp gives the SDK the
 * application context and a fixed ANDROID_ID. Ids arrive through callbacks, so await polls an
 * AtomicReference while idling the main looper. The tests cover the OpenUDID value across repeated
 * calls and from a new OpenUDID over the same storage, the effect of anonymization, and how
 * MRGSFileLogger writes current.log and offers completed logs.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    /**
     * A fixed value, so the fallback id can be recognised in the assertions.
     */
    private static final String ANDROID_ID = "5f2c8e1a9b3d4e7f";

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(context);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    private static String await(AtomicReference<String> ref) throws InterruptedException {
        // Up to 600 × 50 ms, about 30 seconds. The main looper is idled each round in case the
        // callback is posted there.
        for (int i = 0; i < 600 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ref.get();
    }

    private static String openUdid(MRGSDevice device) throws InterruptedException {
        AtomicReference<String> id = new AtomicReference<>();
        // The setter serves as the result callback.
        device.getOpenUDID(id::set);
        return await(id);
    }

    @Test
    public void startedDeviceGivesOneIdOnEveryCallAndAfterRestart() throws Exception {
        ((DeviceImpl) MRGSDevice.getInstance()).init(context, new MRGServiceParams("1", "s", MRGSPlatform.ANDROID));

        // No Play services and no HMS under Robolectric: the id falls back to ANDROID_ID.
        String first = openUdid(MRGSDevice.getInstance());
        assertEquals(ANDROID_ID, first);
        assertEquals(first, openUdid(MRGSDevice.getInstance()));

        AtomicReference<String> restarted = new AtomicReference<>();
        // A new OpenUDID over new storage objects acts as a restart and must read back the stored
        // id.
        new OpenUDID(new OpenUDIDStorage()).retrieveOpenUDID(context, restarted::set);
        assertEquals(first, await(restarted));

        // Robolectric has no Google Play services, so the collected ids report deviceHasGms as
        // false.
        assertEquals(false, DeviceUtils.collectAdvertisingIds().get("deviceHasGms"));
        assertTrue(DeviceUtils.hasAndroidId());
    }

    @Test
    public void anonymizedDeviceNeverUsesAndroidId() {
        OpenUDID udid = new OpenUDID(new OpenUDIDStorage());
        // With anonymization on, the generated id differs from ANDROID_ID.
        udid.setAnonymizationEnabled(true);
        String id = udid.generateDeviceIdDefault(context);
        assertNotEquals(ANDROID_ID, id);
        // Once stored, the generated id wins over ANDROID_ID even with anonymization off.
        udid.setAnonymizationEnabled(false);
        assertEquals(id, udid.generateDeviceIdDefault(context));
    }

    @Test
    public void logLineReachesFileAndCompletedLogIsOfferedOnlyWhileSending() throws Exception {
        MRGServiceParams params = new MRGServiceParams("1", "s", MRGSPlatform.AMAZON);
        // Logging to file makes init set up a file logger, which writes
        // mrgservice/logs/current.log.
        params.setLogToFile(true);
        ((DeviceImpl) MRGSDevice.getInstance()).init(context, params);

        MRGSLog.d("hello file");
        File current = new File(MRGSFileManager.getWritableAppPath(context) + "mrgservice/logs/current.log");
        // Writes happen asynchronously, so this polls up to 100 × 50 ms for the line to appear.
        for (int i = 0; i < 100 && !read(current).contains("hello file"); i++) {
            Thread.sleep(50);
        }
        // The file logger is detached before its file is read and handed to a new logger.
        MRGSLog.setFileLogger(null);
        assertTrue(read(current).contains("hello file"));

        // A new logger (the next run) completes the file the last one wrote.
        MRGSLogger next = MRGSFileLogger.newInstance(context);
        // No completed log is offered until sending is enabled.
        assertNull(next.getFirstCompletedLog());
        next.setSendingEnabled(true);
        File completed = next.getFirstCompletedLog();
        assertTrue(read(completed).contains("hello file"));
        // Deleting current.log is refused, while the completed log can be deleted, after which
        // none is left.
        assertFalse(next.deleteLogFile("current.log"));
        assertTrue(next.deleteLogFile(completed.getName()));
        assertNull(next.getFirstCompletedLog());
    }

    private static String read(File file) throws Exception {
        // A missing file reads as an empty string, so the contains checks fail instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
