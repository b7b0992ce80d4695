/*
 * Receives the results of billing-validation uploads from the transfer manager and decides whether
 * and how to report each one to AppsFlyer. uploadFinished drops responses that fail to parse, lack
 * "action" or carry "errorText", as well as those marked for server-to-server reporting or judged
 * already sent. It then routes subscriptions to either a trial or a subscription event. Other
 * purchases are tried against the Google, Samsung, Huawei and Amazon paths in turn, with a generic
 * fallback. Data comes from the "SENDING_PARAMS" and "POST" maps of the upload params plus the
 * parsed response. It is handed to MRGSAnalytics.getInstance(), which is cast to AnalyticsImpl.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

@Deprecated
final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    private static final String J_TRIAL_PERIOD = "isTrialPeriod";

    private static final String J_OFFER_PRICE = "offerPrice";
    private static final String J_INTRO_OFFER_PERIOD = "isInIntroOfferPeriod";
    private static final String J_IS_TEST_PURCHASE = "isTestPurchase";
    private static final String J_DISCOUNT_PRICE = "discount_price";

    private static final String J_SEND_TO_AF = "sendToAf";

    /**
     * All three Google strings must be non-empty; only the first empty one is logged.
     */
    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String purchaseSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    /**
     * The discount may arrive as a String or a Double. Any other type, including an Integer, or a
     * missing key counts as 0.0, which the AnalyticsImpl track methods treat as "no discount".
     */
    private double getDiscountPriceFromParams(MRGSMap sendingParams) {
        double discountPrice = 0.0d;
        Object discountPriceValue = sendingParams.get(J_DISCOUNT_PRICE);
        if (discountPriceValue instanceof String) {
            discountPrice = Double.parseDouble((String) discountPriceValue);
        } else if (discountPriceValue instanceof Double) {
            discountPrice = (double) discountPriceValue;
        }
        return discountPrice;
    }

    private boolean isAllowSendSubscriptionToAf(MRGSMap postResponse) {
        // A missing sendToAf flag defaults to true, so only an explicit false suppresses
        // client-side reporting.
        return MapUtils.get(postResponse, J_SEND_TO_AF, true);
    }

    /**
     * A missing or negative status counts as already sent. When isFirstClientValidation is
     * present, it alone decides. Without that key, only status 0 counts as new. For example,
     * {"status":0} returns false and is reported, {"status":1} returns true, and
     * {"status":2,"isFirstClientValidation":true} returns false.
     */
    private boolean isAlreadySent(MRGSMap postResponse) {
        int status = (int) postResponse.get("status", -1);

        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (postResponse.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = (boolean) postResponse.get(
                        J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else {
                return status != 0;
            }
        }

        return true;
    }

    /**
     * Checks whether POST.productType equals "subs". A missing POST map returns false, which sends
     * the upload down the non-subscription purchase path.
     */
    private boolean isPurchaseSubscription(MRGSMap params) {
        MRGSMap post = MapUtils.get(params, "POST", null);
        if (post == null) {
            MRGSLog.vp("MRGSAnalyticsModule isPurchaseSubscription, failed: post params is null");
            return false;
        }
        return AppsFlyerUtils.isSubscriptions(
                MapUtils.get(post, "productType", null));
    }

    /**
     * Handles only posts whose billing value is "amazon". It writes paymentAmount from the
     * response and transactionId from the post into the product map itself before tracking.
     */
    private boolean trackAmazonPurchase(MRGSMap response, MRGSMap post) {
        if (post == null) return false;

        String store = (String) post.get("billing");
        if (store == null || !store.equals("amazon")) return false;

        MRGSMap iapDict = (MRGSMap) post.get("product");
        if (iapDict == null) return false;

        iapDict.put("price_amount", response.get("paymentAmount"));
        iapDict.put("transaction_id", post.get("transactionId"));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackAmazonPurchase(iapDict);
        return true;
    }

    /**
     * Returns false when any of the three GOOGLE_ strings is empty, letting the caller try the
     * next store.
     */
    private boolean trackGooglePurchase(MRGSMap sendingParams, boolean isTestPurchase) {
        String itemJsonData = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
        String dataSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        int quantity = (int) sendingParams.get("quantity", 1);
        double discountPrice = getDiscountPriceFromParams(sendingParams);

        if (checkGooglePurchaseParams(itemJsonData, purchaseData, dataSignature)) {
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(itemJsonData, purchaseData, quantity, discountPrice, isTestPurchase);
            return true;
        }

        return false;
    }

    /**
     * The Huawei path is taken whenever a HUAWEI_ITEM map exists. The discount is written into
     * that map so AnalyticsImpl can read it as discount_price.
     */
    private boolean trackHuaweiPurchase(MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap iapDict = (MRGSMap) sendingParams.get("HUAWEI_ITEM");
        if (iapDict == null) return false;

        iapDict.put(J_DISCOUNT_PRICE, getDiscountPriceFromParams(sendingParams));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(iapDict, isTestPurchase);
        return true;
    }

    /**
     * The discount must be injected before the store checks so that getDiscountPriceFromParams
     * sees the offer price. The store paths are tried in the order Google, Samsung, Huawei,
     * Amazon, and the first that returns true ends the method.
     */
    private void trackPurchase(MRGSMap response, MRGSMap transferManagerParams) {
        MRGSMap sendingParams = (MRGSMap) transferManagerParams.get("SENDING_PARAMS");
        MRGSMap postParams = MapUtils.get(transferManagerParams, "POST", null);
        if (sendingParams == null) {
            MRGSLog.vp("MRGSAnalytics trackPurchase, failed: sending params is null");
            return;
        }

        boolean isInIntroductoryPeriod = MapUtils.get(response, J_INTRO_OFFER_PERIOD, false);

        if (postParams != null && isInIntroductoryPeriod) {
            tryToAddDiscountPrice(sendingParams, postParams);
        }

        // Counts as a test purchase only when the response value equals 1; a missing value
        // defaults to 0.
        boolean isTestPurchase = MapUtils.get(response, J_IS_TEST_PURCHASE, 0) == 1;

        if (trackGooglePurchase(sendingParams, isTestPurchase) ||
                trackSamsungPurchase(sendingParams, isTestPurchase) ||
                trackHuaweiPurchase(sendingParams, isTestPurchase) ||
                trackAmazonPurchase(response, postParams)) {
            return;
        }


        // Generic fallback for when no store map matched. Any exception here, including one from a
        // missing POST map, is caught and logged, and nothing is sent.
        try {
            String orderId;
            String transactionId;
            String currencyCode;
            int quantity = 1;

            double cost;

            orderId = (String) postParams.get("transactionIdentifier");
            transactionId = (String) postParams.get("transactionId");
            quantity = (int) postParams.get("quantity", quantity);

            String priceMicros = sendingParams.containsKey("price_micros")
                    ? (String) sendingParams.get("price_micros")
                    : null;
            currencyCode = sendingParams.containsKey("currency") ?
                    (String) sendingParams.get("currency") : null;

            Double revenue = AppsFlyerUtils.priceMicrosToRevenue(priceMicros);

            // A missing price or currency switches to USD with the response's paymentAmount, which
            // defaults to 0. For example, price_micros "2990000" with currency "EUR" sends 2.99
            // EUR, while no price_micros sends paymentAmount in USD.
            if (revenue == null || MRGSStringUtils.isEmpty(currencyCode)) {
                currencyCode = "USD";
                cost = ((Number) response.get("paymentAmount", 0)).doubleValue();
            } else {
                cost = revenue;
            }

            // Set price = 0.0 for test purchases
            if (isTestPurchase) cost = 0.0d;

            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(orderId, transactionId, currencyCode, quantity, cost);
        } catch (Exception error) {
            MRGSLog.error("MRGSAnalytics trackPurchase, failed: cause: ", error);
        }
    }

    /**
     * The Samsung path is taken whenever a SAMSUNG_ITEM map exists; it otherwise mirrors the
     * Huawei path.
     */
    private boolean trackSamsungPurchase(MRGSMap sendingParams, boolean isTestPurchase) {
        MRGSMap iapDict = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
        if (iapDict == null) return false;

        iapDict.put(J_DISCOUNT_PRICE, getDiscountPriceFromParams(sendingParams));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(iapDict, isTestPurchase);
        return true;
    }

    /**
     * The event counts as successful only when the response status is 0. Every other field comes
     * from the POST map, and any throwable is logged without being rethrown.
     */
    private void trackSubscription(MRGSMap fullResponse, MRGSMap transferManagerParams) {
        MRGSMap postParams = MapUtils.get(transferManagerParams, "POST", null);

        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: post params is null");
            return;
        }

        try {
            boolean isEventSuccessful = (Integer) fullResponse.get("status", -1) == 0;
            boolean isInIntroductoryPeriod = MapUtils.get(fullResponse, J_INTRO_OFFER_PERIOD, false);
            boolean isTestPurchase = 1 == MapUtils.get(fullResponse, J_IS_TEST_PURCHASE, 0);

            SubscriptionEvent subscriptionEvent = SubscriptionEvent.newEvent(postParams, isEventSuccessful,
                    isInIntroductoryPeriod, isTestPurchase);

            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSubscription(subscriptionEvent);

        } catch (Throwable e) {

            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: " + e);
        }
    }

    /**
     * The trial event is built from the POST map alone; the response is not used.
     */
    private void trackTrial(MRGSMap params) {
        MRGSMap postParams = MapUtils.get(params, "POST", null);

        if (postParams == null) {

            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: post params is null");
            return;
        }

        try {
            TrialEvent trialEvent = TrialEvent.newEvent(postParams);

            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTrial(trialEvent);

        } catch (Throwable e) {

            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: " + e);
        }
    }

    /**
     * Copies product.offerPrice.price into sendingParams as discount_price. This modifies
     * sendingParams, and the price defaults to Integer 0 when absent.
     */
    private void tryToAddDiscountPrice(MRGSMap sendingParams, MRGSMap postParams) {
        MRGSMap product = MapUtils.get(postParams, "product", new MRGSMap());

        if (!product.isEmpty() && product.containsKey(J_OFFER_PRICE)) {
            MRGSMap offerPrice = MapUtils.get(product, J_OFFER_PRICE, null);
            if (offerPrice != null) {
                sendingParams.put(J_DISCOUNT_PRICE, MapUtils.get(offerPrice, "price", 0));
            }
        }
    }

    /**
     * Failed uploads produce no AppsFlyer event.
     */
    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap params) {
    }

    @Override
    public void uploadFinished(String strResponse, MRGSMap params) {
        if (params == null) {
            return;
        }

        MRGSMap response = MRGSJson.mapWithString(strResponse);

        if (response == null || response.valueForKey("action") == null || response.valueForKey("errorText") != null)
            return;


        // The server can set sendToAf to false to report the purchase itself, in which case the
        // client stays silent.
        if (!isAllowSendSubscriptionToAf(response)) {
            MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.");
            return;
        }

        if (isAlreadySent(response)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + response);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + response);

        if (isPurchaseSubscription(params)) {

            // Within a subscription, an isTrialPeriod flag set to true selects af_start_trial;
            // otherwise af_subscribe is sent.
            if (MapUtils.get(response, J_TRIAL_PERIOD, false)) {
                trackTrial(params);
            } else {
                trackSubscription(response, params);
            }
        } else {
            trackPurchase(response, params);
        }
    }
}
