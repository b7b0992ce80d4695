/*
 * Connects the Firebase analytics wrapper to the MRGS module lifecycle and turns purchase-check
 * responses from the transfer manager into Firebase purchase events. init fetches the shared
 * MRGSFirebaseAnalytics instance, initializes it and registers transfer delegates, including this
 * module for "BankCheckReceipt". Ad-revenue and app-start calls are forwarded only while that
 * instance is set. uploadFinished filters each response before calling trackPurchase: it needs an
 * action and no error text, must not be judged already sent, and must come with non-empty purchase
 * item, data and signature strings.
 */
package games.my.mrgs.firebase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFirebaseModule
        extends MRGSLifecycleModule
        implements MRGSTransferManager.MRGSTransferManagerDelegate, FirebaseProvider {

    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";
    private static final String J_IS_TEST_PURCHASE = "isTestPurchase";

    /**
     * Null before init and after a failed init. The forwarding methods read it into a local
     * variable once before the null check.
     */
    private FirebaseAnalyticsImpl firebaseAnalytics;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    @NonNull
    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @NonNull
    @Override
    public String getVersionString() {
        // For example, "6.37.0:11437".
        return getVersion() + ":" + getBuild();
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public boolean init(final MRGService service, final MRGServiceParams params,
                        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> serviceParams,
                        final Map<String, JSONObject> platformParams) {
        // The diagnostic is marked enabled only after every setup step has succeeded.
        FirebaseDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(FirebaseDiagnostic.class);
        try {
            // The cast requires that getInstance returns a FirebaseAnalyticsImpl.
            firebaseAnalytics = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
            firebaseAnalytics.init(MRGService.getAppContext());
            ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);
            ((MRGServiceImpl) service).registerTransferManagerDelegate("payments_android_add", new PaymentCheckHandler());
            diagnostic.setEnabled(true);
            return true;
        } catch (Throwable e) {
            // The field is cleared before rethrowing, so the forwarding callbacks become no-ops
            // while the failure still reaches the caller.
            firebaseAnalytics = null;
            throw e;
        }
    }

    @Override
    public void logAdRevenue(
            final String source,
            final String platform,
            final String currency,
            final double adImpressionsRevenue,
            final Map<String, String> properties
    ) {
        FirebaseAnalyticsImpl firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logAdRevenue(source, platform, currency, adImpressionsRevenue, properties);
        }
    }

    @Override
    public void onAppStart(final Activity activity) {
        FirebaseAnalyticsImpl firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.onAppStart();
        }
    }

    @Override
    public void uploadFinished(String data, MRGSMap addInfo) {
        // addInfo carries the request's own parameters; without it the purchase fields cannot be
        // read.
        if (firebaseAnalytics == null || addInfo == null)
            return;

        MRGSMap json = MRGSJson.mapWithString(data);
        if (json == null || json.valueForKey("action") == null
                || json.valueForKey("errorText") != null)
            return;

        // Проверяем посылали ли данную транзакцию
        if (isAlreadySent(json)) {
            MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + json);
            return;
        }

        MRGSLog.d("MRGSFirebase trackPurchase " + json);

        // SENDING_PARAMS holds the parameters sent with the request, including the item, data and
        // signature checked below.
        MRGSMap sendingParams = (MRGSMap) addInfo.get("SENDING_PARAMS");
        if (sendingParams == null)
            return;

        String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
        String googleData = (String) sendingParams.get("GOOGLE_DATA");
        String googleSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");
        if (!checkGooglePurchaseParams(googleItem, googleData, googleSignature))
            return;

        // Quantity defaults to 1, and a non-numeric paymentAmount becomes a price of 0. A first
        // payment is recognised only when firstPaymentUser equals 1.
        int quantity = (int) sendingParams.get("quantity", 1);
        Object paymentAmountObject = json.get("paymentAmount", 0);
        double price = paymentAmountObject instanceof Number ? ((Number) paymentAmountObject).doubleValue() : 0;
        boolean isFirstPayment = (int) json.get("firstPaymentUser", 0) == 1;
        boolean isTestPurchase = MapUtils.get(json, J_IS_TEST_PURCHASE, 0) == 1;

        firebaseAnalytics.trackPurchase(googleItem, price, quantity, isFirstPayment, isTestPurchase);
    }

    @Override
    public void uploadFailed(MRGSMap returnMap, String errorText, MRGSMap addInfo) {
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    private boolean isAlreadySent(MRGSMap json) {
        // The decision has three cases. A negative or missing status counts as already sent. With
        // status ≥ 0 and the isFirstClientValidation flag present, only true counts as new.
        // Without the flag, only status 0 counts as new; for example, status 1 without the flag is
        // skipped.
        int status = (int) json.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: " + status);
        if (status >= 0) {
            if (json.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = (boolean) json.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSFirebase isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            }
            return status != 0;
        } else {
            return true;
        }
    }

}
