/*
 * Builds Samsung billing settings and converts purchased products into bank transactions. An
 * explicit MRGSSamsungBillingParams object takes priority over the "SamsungBilling" JSON section.
 * JSON settings are produced only when "enable" is true, and an empty or unknown mode falls back
 * to PRODUCTION.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class SamsungBillingHelper
{
    private final static String samsungBillingKey = "SamsungBilling";
    private final static String modeKey = "mode";
    private final static String enableKey = "enable";

    private SamsungBillingHelper()
    {

    }

    /**
     * Returns null for any product that is not a BillingProduct. Otherwise only the transaction id
     * and the raw purchase info are carried over into the new transaction.
     */
    public static MRGSBillingEntities.MRGSBankTransaction toBankTransaction(MRGSBillingProduct product)
    {
        if (product instanceof BillingProduct) {
            final BillingProduct billingProduct = (BillingProduct)product;
            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(billingProduct.transactionId);
            transaction.setRawPurchaseResult(billingProduct.rawPurchaseInfo);
            return transaction;
        }

        return null;
    }

    /**
     * Matches the name exactly against each mode's modeName; String.equals is case-sensitive. An
     * empty or unmatched name yields PRODUCTION.
     */
    private static MRGSSamsungBillingParams.OperationMode parseOperationMode(String modeName)
    {
        if (MRGSStringUtils.isNotEmpty(modeName)) {
            for (MRGSSamsungBillingParams.OperationMode value : MRGSSamsungBillingParams.OperationMode.values()) {
                if (value.modeName.equals(modeName)) {
                    return value;
                }
            }
        }

        return MRGSSamsungBillingParams.OperationMode.PRODUCTION;
    }

    static MRGSSamsungBillingParams resolveParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> kvParams,
                                                  Map<String, JSONObject> jsonParams)
    {
        // Uses key presence, so a present entry wins over JSON even if its value is null.
        if (kvParams.containsKey(MRGSSamsungBillingParams.class)) {
            return (MRGSSamsungBillingParams)kvParams.get(MRGSSamsungBillingParams.class);
        }

        // read from JSON
        MRGSSamsungBillingParams result = null;
        JSONObject jsonConfig = jsonParams.get(samsungBillingKey);
        if (jsonConfig != null) {
            result = paramsFromJson(jsonConfig);
        }

        // Null when the JSON section is missing or disabled.
        return result;
    }

    static MRGSSamsungBillingParams paramsFromJson(JSONObject jsonConfig) {
        MRGSSamsungBillingParams result = null;
        if (jsonConfig != null) {
            // Example: {"enable": true} without "mode" gives init(PRODUCTION); a missing "enable"
            // or false gives null.
            if (jsonConfig.optBoolean(enableKey, false)) {
                MRGSSamsungBillingParams.OperationMode mode = parseOperationMode(jsonConfig.optString(modeKey));
                result = MRGSSamsungBillingParams.init(mode);
            }
        }

        return result;
    }
}
