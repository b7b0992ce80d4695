package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase backed by its JSON data.
 */
public final class Purchase {
	static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
	static final String MARKET_PURCHASE_TOKEN_KEY = "marketPurchaseToken";
	static final String PRODUCT_ID_KEY = "productId";
	static final String ORDER_ID_KEY = "orderId";
	static final String PURCHASE_STATE_KEY = "purchaseState";

	/** The purchase states for {@link Purchase#getPurchaseState()}. */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({
			PurchaseState.PURCHASE_STATE_PENDING,
			PurchaseState.PURCHASE_STATE_PURCHASED,
			PurchaseState.PURCHASE_STATE_CANCELLED,
	})
	public @interface PurchaseState {
		int PURCHASE_STATE_PENDING = 0;

		int PURCHASE_STATE_PURCHASED = 1;

		int PURCHASE_STATE_CANCELLED = 2;
	}

	/**
	 * Every getter reads from this object on each call, so values always reflect the stored JSON.
	 */
	private final JSONObject json;

	/**
	 * Throws JSONException when the text is not a JSON object. BillingHelper.toPurchase catches
	 * this and returns null.
	 */
	Purchase(String jsonString) throws JSONException {
		this.json = new JSONObject(jsonString);
	}

	/**
	 * A developer-specified string that contains supplemental information about the purchase.
	 */
	@NonNull
	public String getDeveloperPayload() {
		return json.optString(DEVELOPER_PAYLOAD_KEY);
	}

	/**
	 * Market purchase token of this purchase.
	 */
	@NonNull
	public String getMarketPurchaseToken() {
		return json.optString(MARKET_PURCHASE_TOKEN_KEY);
	}

	/**
	 * Order identifier of this purchase. Returns empty string if it's missed.
	 */
	@Nullable
	public String getOrderId() {
		// optString never returns null, so a missing order id comes back as "".
		return json.optString(ORDER_ID_KEY);
	}

	/**
	 * String in JSON format that contains details about the purchase order.
	 */
	@NonNull
	public String getJsonString() {
		return json.toString();
	}

	/** The purchase state of the order. Defaults to
	 * {@link PurchaseState#PURCHASE_STATE_PURCHASED} when missing.
	 */
	@PurchaseState
	public int getPurchaseState() {
		// optInt also converts numeric strings, so "0" reads as PENDING. A missing or non-numeric
		// value reads as PURCHASED (1).
		return json.optInt(PURCHASE_STATE_KEY, PurchaseState.PURCHASE_STATE_PURCHASED);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Purchase)) {
			return false;
		}
		final Purchase purchase = (Purchase) o;
		// Both equals and hashCode use the serialized JSON text, which keeps the two consistent.
		return TextUtils.equals(json.toString(), purchase.getJsonString());
	}

	@Override
	public int hashCode() {
		return json.toString().hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		String text = json.toString();
		if(text.length() != 0) {
			return "Purchase. Json: " + text;
		} else {
			return "Purchase. Json: ";
		}
	}

	/**
	 * Product ID for the purchase. Returns empty string if it's missed.
	 */
	@NonNull
	public String getProductId() {
		return json.optString(PRODUCT_ID_KEY);
	}
}
