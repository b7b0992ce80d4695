/*
 * Checks how ValidationResultV2 reads a receipt-check answer. Each field is taken from the top
 * level when present, and otherwise from the nested "response" object. One test fills only the
 * nested object. The other sets top-level fields that override it and adds an errorText.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ValidationResultV2Test {

    @Test
    public void nestedResponseIsReadWhenTopLevelFieldsAreAbsent() throws Exception {
        // The products array mixes objects with a bare 7. The expected ids [a, b] show that
        // entries which are not objects are skipped, and usd sums paymentAmount: 1.5 + 2 = 3.5.
        ValidationResultV2 result = new ValidationResultV2(new JSONObject("{\"response\":{"
                + "\"transactionId\":\"t1\",\"expiresDate\":99,\"isTestPurchase\":true,\"developerPayload\":\"p\","
                + "\"products\":[{\"productId\":\"a\",\"paymentAmount\":1.5},7,{\"productId\":\"b\",\"paymentAmount\":2}]}}"), false);

        assertEquals("t1", result.getTransactionId());
        assertEquals(Arrays.asList("a", "b"), result.getProductIds());
        assertEquals("a", result.getProductId());
        assertEquals(3.5, result.getUsd(), 1e-9);
        assertEquals(99L, result.getExpiryTime());
        // isTestPurchase true makes the result a sandbox one, and expiresDate 99 becomes the
        // expiry time.
        assertTrue(result.isSandbox());
        assertTrue(result.isSuccessful());
        assertEquals("p", result.getDeveloperPayload());
    }

    @Test
    public void topLevelFieldsWinAndErrorsMakeItUnsuccessful() throws Exception {
        // The top-level sq "gold" replaces the nested product ids, and paymentAmount 4 gives usd
        // 4.0. isTestPurchase 2 is a number rather than true, so the result is not sandbox. The
        // errorText makes the result unsuccessful and becomes its message.
        ValidationResultV2 result = new ValidationResultV2(new JSONObject(
                "{\"sq\":\"gold\",\"paymentAmount\":4,\"isTestPurchase\":2,\"errorText\":\"bad receipt\","
                        + "\"response\":{\"products\":[{\"productId\":\"a\"}]}}"), false);

        assertEquals("gold", result.getProductId());
        assertEquals(Arrays.asList("gold"), result.getProductIds());
        assertEquals(4.0, result.getUsd(), 1e-9);
        assertFalse(result.isSandbox());
        assertFalse(result.isSuccessful());
        assertEquals("bad receipt", result.getMessage());
    }
}
