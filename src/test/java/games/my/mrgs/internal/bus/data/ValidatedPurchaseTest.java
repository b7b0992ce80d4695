/*
 * Checks how ValidatedPurchase parses a validation response: the mapping of the overall status,
 * the sendToAf flag, product fields and their defaults, and the isFirstClientValidation flag of
 * each product. Each case builds the purchase from the same payment source and order id with the
 * JSON under test.
 */
package games.my.mrgs.internal.bus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatedPurchaseTest {

    /**
     * Product fields shared by every case. The tests append status and flag fields after them.
     */
    private static final String PRODUCT = "\"productId\":\"sub1\",\"price\":9.99,\"currency\":\"USD\",\"paymentAmount\":9.99";

    private static ValidatedPurchase parse(String json) {
        return new ValidatedPurchase(new PaymentSource("google"), "order-1", json);
    }

    @Test
    public void statusAndProductsAreParsed() {
        // Status 1 maps to ALREADY_EXIST. The product has no quantity field, yet reads back as
        // quantity 1.
        ValidatedPurchase purchase = parse("{\"sendToAf\":false,\"status\":1,\"products\":[{" + PRODUCT + ",\"isSubscription\":true}]}");

        assertEquals(ValidatedPurchase.PaymentStatus.ALREADY_EXIST, purchase.getStatus());
        assertFalse(purchase.getShouldSendToAppsflyer());
        ValidatedPurchase.Product product = purchase.getProducts().get(0);
        assertEquals("sub1", product.getProductId());
        assertEquals(1, product.getQuantity());
        assertTrue(product.isSubscription());
    }

    @Test
    public void firstClientValidationFollowsProductStatus() {
        // Five products: status 0 gives true; status 1 gives false; -1 with the flag gives false;
        // 2 with the flag gives true; no status at all gives false.
        ValidatedPurchase purchase = parse("{\"status\":0,\"products\":[{" + PRODUCT + ",\"status\":0},{" + PRODUCT
                + ",\"status\":1},{" + PRODUCT + ",\"status\":-1,\"isFirstClientValidation\":true},{" + PRODUCT
                + ",\"status\":2,\"isFirstClientValidation\":true},{" + PRODUCT + "}]}");

        assertTrue(purchase.getProducts().get(0).isFirstClientValidation());
        assertFalse(purchase.getProducts().get(1).isFirstClientValidation());
        assertFalse(purchase.getProducts().get(2).isFirstClientValidation());
        assertTrue(purchase.getProducts().get(3).isFirstClientValidation());
        assertFalse(purchase.getProducts().get(4).isFirstClientValidation());
    }

    @Test(expected = IllegalStateException.class)
    public void unknownStatusIsRejected() {
        // A status code outside the known ones makes the constructor throw IllegalStateException.
        parse("{\"status\":5,\"products\":[]}");
    }
}
