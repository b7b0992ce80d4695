/*
 * Checks that splitting events into batches under a byte limit counts one separator byte between
 * events. Without it, 40 + 40 + 20 = 100 would fit in one batch, but 40 + 1 + 40 + 1 + 20 = 102
 * does not, so the result is [40, 40] and [20, 30].
 */
package games.my.mrgs.tracker;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerUtilsTest {

    /**
     * {"a":""} is 8 bytes, so bytes − 8 x characters give an event of exactly that size; for
     * example, 40 needs 32.
     */
    private static JSONObject eventOfBytes(int bytes) throws Exception {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < bytes - 8; i++) value.append('x');
        JSONObject event = new JSONObject().put("a", value.toString());
        assertEquals(bytes, TrackerUtils.getEventSize(event));
        return event;
    }

    @Test
    public void separateEventsByBytesCountsOneByteBetweenEvents() throws Exception {
        List<List<JSONObject>> batches = TrackerUtils.separateEventsByBytes(
                Arrays.asList(eventOfBytes(40), eventOfBytes(40), eventOfBytes(20), eventOfBytes(30)), 100);

        assertEquals(2, batches.size());
        assertEquals(2, batches.get(0).size());
        assertEquals(2, batches.get(1).size());
    }
}
