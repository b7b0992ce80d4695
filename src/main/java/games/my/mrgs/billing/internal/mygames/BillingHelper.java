/*
 * Turns billing service replies into BillingResult codes and into purchase JSON. fromIntent reads
 * a response code and message from intent extras; parseResult maps the "status" field of a JSON
 * reply to code 0 (successfulPurchase), 5 (failedPurchase), 1 (cancelledPayment) or 6 (anything
 * else, empty or unparsable input). buildPurchaseJson and buildPurchaseResultJson copy the
 * product_id, market_purchase_token and developer_payload bundle entries into JSON under
 * Purchase's keys, and retrievePurchases wraps the inapp_purchase_data extra in one Purchase. The
 * methods are static and keep no state. JSON parse failures are logged and returned as null or
 * code 6, not thrown.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSKtKt;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingHelper {

	/**
	 * Extra keys read from the service's bundles; the response keys are read by retrieveResultCode
	 * and retrieveResultMessage.
	 */
	static final String INAPP_PURCHASE_DATA_KEY = "inapp_purchase_data";
	static final String RESPONSE_CODE_KEY = "response_code";
	static final String RESPONSE_MESSAGE_KEY = "response_message";
	/**
	 * Field of the service's purchase JSON whose value is compared with the three status constants
	 * below.
	 */
	private static final String STATUS_KEY = "status";
	private static final String DETAIL_KEY = "detail";
	/**
	 * Used as the host part of the deeplink built in getDeeplink.
	 */
	private static final String BILLING_PACKAGE = "games.my.mrgs.billing";
	private static final String SUCCESSFUL_PURCHASE = "successfulPurchase";
	private static final String FAILED_PURCHASE = "failedPurchase";
	private static final String CANCELLED_PAYMENT = "cancelledPayment";

	/**
	 * Only static members, so instances are never created.
	 */
	private BillingHelper() {
	}

	/**
	 * Retrieve billing result from intent that was sent from the billing service
	 * @param intent with billing action result
	 * @return billing result
	 */
	public static BillingResult fromIntent(@Nullable Intent intent) {
		// A null intent is reported as code 6. Null extras give code 6 and an empty message
		// through the retrieve helpers.
		if (intent != null) {
			return BillingResult.builder()
					.setResponseCode(retrieveResultCode(intent.getExtras())) // Set billing service response code
					.setMessage(retrieveResultMessage(intent.getExtras())) // Set billing service response message
					.build();
		} else {
			return BillingResult.builder()
					.setResponseCode(6)
					.setMessage("An internal error occurred.")
					.build();
		}
	}

	public static BillingResult parseResult(String purchaseResult) {
		// Null and empty input are treated alike as an internal error, before any JSON parsing.
		if (purchaseResult == null || purchaseResult.isEmpty()) {
			return BillingResult.builder()
					.setResponseCode(6)
					.setMessage("Purchase result is empty.")
					.build();
		}
		try {
			JSONObject purchaseOptions = new JSONObject(purchaseResult);
			// optString gives "" for a missing status, so a reply without status falls through to
			// the final branch with code 6.
			if (SUCCESSFUL_PURCHASE.equals(purchaseOptions.optString(STATUS_KEY))) {
				return BillingResult.builder()
						.setResponseCode(0)
						.setMessage("OK")
						.build();
			} else if (FAILED_PURCHASE.equals(purchaseOptions.optString(STATUS_KEY))) {
				String msg = purchaseOptions.optString(DETAIL_KEY);
				// A failed purchase with no usable detail still gets a readable message.
				if (msg == null || msg.isEmpty()) {
					msg = "An internal error occurred.";
				}
				return BillingResult.builder()
						.setResponseCode(5)
						.setMessage(msg)
						.build();
			} else if (CANCELLED_PAYMENT.equals(purchaseOptions.optString(STATUS_KEY))) {
				// A cancellation carries code 1 and an empty message rather than an error text.
				return BillingResult.builder()
						.setResponseCode(1)
						.setMessage("")
						.build();
			} else {
				return BillingResult.builder()
						.setResponseCode(6)
						.setMessage("An internal error occurred.")
						.build();
			}
		} catch (JSONException e) {
			// The whole raw reply is logged, which helps tell malformed JSON apart from an unknown
			// status.
			MRGSLog.d("BillingHelper#purchaseResult: " +
					"Received an invalid purchase data: " + purchaseResult);
			return BillingResult.builder()
					.setResponseCode(6)
					.setMessage("Received an invalid purchase data.")
					.build();
		}
	}

	@NonNull
	public static String getDeeplink() {
		return MRGSKtKt.getDefaultDeeplinkScheme() + "://" + BILLING_PACKAGE;
	}

	/**
	 * Convert bundle sent from the billing service to JSON string
	 *
	 * @param productData bundle with data from the billing service
	 * @return JSON string, containing product data
	 */
	@Nullable
	public static String buildPurchaseJson(Bundle productData) {
		// productData must be non-null; only emptiness is checked here.
		if (productData.isEmpty()) {
			MRGSLog.d("BillingHelper#createPurchaseResultJsonFromBundle failed: productData is empty.");
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject();
			// A missing bundle entry gives null, and org.json's put with a null value drops the
			// key, so absent fields are left out of the JSON.
			jsonObject.put(Purchase.PRODUCT_ID_KEY, productData.getString("product_id"));
			jsonObject.put(Purchase.MARKET_PURCHASE_TOKEN_KEY, productData.getString("market_purchase_token"));
			jsonObject.put(Purchase.DEVELOPER_PAYLOAD_KEY, productData.getString("developer_payload"));
			return jsonObject.toString();
		} catch (JSONException e) {
			MRGSLog.d("BillingHelper#createDataFromBundle: Received exception: " + e.getMessage());
			return null;
		}
	}

	@Nullable
	public static String buildPurchaseResultJson(final Bundle productData, final String purchaseResult) {
		// Both inputs are required; either one missing yields null with a log line.
		if (productData == null || productData.isEmpty()) {
			MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
			return null;
		}

		if (purchaseResult == null || purchaseResult.isEmpty()) {
			MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
			return null;
		}

		try {
			// The service reply is the base object, so any other fields it carries are kept in the
			// result.
			JSONObject purchaseServiceResult = new JSONObject(purchaseResult);
			int stateCode;
			// Every status other than successfulPurchase, failed and cancelled included, becomes
			// the pending state. Example: {"status":"successfulPurchase"} becomes
			// {"purchaseState":1,"productId":...} with status gone.
			if (SUCCESSFUL_PURCHASE.equals(purchaseServiceResult.optString(STATUS_KEY))) {
				stateCode = Purchase.PurchaseState.PURCHASE_STATE_PURCHASED;
			} else {
				stateCode = Purchase.PurchaseState.PURCHASE_STATE_PENDING;
			}
			purchaseServiceResult.put(Purchase.PURCHASE_STATE_KEY, stateCode);
			purchaseServiceResult.put(Purchase.PRODUCT_ID_KEY, productData.getString("product_id"));
			purchaseServiceResult.put(Purchase.MARKET_PURCHASE_TOKEN_KEY, productData.getString("market_purchase_token"));
			purchaseServiceResult.put(Purchase.DEVELOPER_PAYLOAD_KEY, productData.getString("developer_payload"));
			// Removed so that purchaseState alone describes the outcome.
			purchaseServiceResult.remove(STATUS_KEY);
			return purchaseServiceResult.toString();
		} catch (JSONException e) {
			MRGSLog.d("BillingHelper#createPurchaseResultJson: " +
					"Received an invalid purchase data: " + purchaseResult);
			return null;
		}
	}

	@Nullable
	private static Purchase toPurchase(String purchaseData) {
		if (purchaseData == null || purchaseData.length() == 0) {
			MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
			return null;
		}
		try {
			// The Purchase constructor parses at once, so bad JSON is caught here rather than in a
			// later getter.
			return new Purchase(purchaseData);
		} catch (JSONException e) {
			MRGSLog.d("BillingHelper#toPurchase: " +
					"Received an invalid purchase data: " + purchaseData);
			return null;
		}
	}

	@Nullable
	public static List<Purchase> retrievePurchases(@Nullable Bundle extraIntentBundle) {
		// A null bundle gives null, not an empty list.
		if (extraIntentBundle == null) {
			return null;
		}
		Purchase purchase = toPurchase(extraIntentBundle.getString(INAPP_PURCHASE_DATA_KEY));
		if (purchase == null) {
			MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
			return null;
		}
		// The list holds exactly one purchase and cannot be modified.
		return Collections.singletonList(purchase);
	}

	/**
	 * Mapping: null bundle gives 6, a missing key gives 0 (success), an Integer is returned as is,
	 * any other type gives 6.
	 */
	private static int retrieveResultCode(@Nullable Bundle bundle) {
		if (bundle == null) {
			MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
			return 6;
		}

		Object code = bundle.get(RESPONSE_CODE_KEY);
		if (code == null) {
			return 0;
		} else if (code instanceof Integer) {
			return (int) code;
		} else {
			final String msg = "Unexpected type for bundle response code: " + code.getClass().getName();
			MRGSLog.d("BillingHelper#retrieveResultCode: " + msg);
			return 6;
		}
	}

	@NonNull
	public static String retrieveResultMessage(@Nullable Bundle bundle) {
		if (bundle == null) {
			MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
			return "";
		}

		Object message = bundle.get(RESPONSE_MESSAGE_KEY);
		if (message == null) {
			return "";
		} else if (message instanceof String) {
			return (String) message;
		} else {
			final String msg = "Unexpected type for message: " + message.getClass().getName();
			MRGSLog.d("BillingHelper#retrieveResultMessage: " + msg);
			return "";
		}
	}
}
