/*
 * Persists stored transactions in an encoded JSON file and answers whether a product has a
 * still-valid transaction for a given user. The in-memory map is filled lazily: getTransaction,
 * hasValidTransaction or save on an empty map runs load, which migrates the file's format version
 * and then merges in the file's contents. save rewrites the whole map to the file after each
 * insert. Validity uses an expiry time when both it and the injected clock are positive, and
 * otherwise a fixed age limit against the stored timestamp.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionStorage
{

    /**
     * User-defaults key holding the file's format version; a missing value reads as V1.
     */
    private static final String storageVersionKey = "billing.transaction_storage_version";

    // key material for the storage encoding (placeholder)
    private static final int[] keyTable = {0, 0, 0, 0};

    /**
     * Fallback age limit of six days, which is 518400 seconds, used when no expiry time is
     * available.
     */
    private static final long expirySeconds = TimeUnit.DAYS.toSeconds(6);

    /**
     * Keyed by product id, so each product holds at most one transaction whatever its user; the
     * user is checked on read.
     */
    private final Map<String, StoredTransaction> transactions = new ConcurrentHashMap<>();

    private static final Version currentVersion = Version.V2;

    /**
     * Supplies the time compared with the expiry time. A non-positive value switches isValid to
     * the age check.
     */
    private final Provider<Long> timeProvider;

    public TransactionStorage(Provider<Long> timeProvider) {
        this.timeProvider = timeProvider;
    }

    /**
     * Derives the encoding key from keyTable by mixing each entry with its position. Writing and
     * reading both use this key, so the file decodes only while the table stays the same.
     */
    private String buildKey() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < keyTable.length; i++) {
            result.append((char) (keyTable[i] ^ (i+39)));
        }
        return result.toString();
    }

    /**
     * Example: with the clock at 1000 and an expiry of 1500, the transaction is valid. With the
     * clock at 0, validity instead depends on whether the stored timestamp is less than six days
     * before MRGS.timeUnix().
     */
    private boolean isValid(StoredTransaction transaction) {
        final long time = timeProvider.get();
        final long expiryTime = new ValidationResultV2(transaction).getExpiryTime();

        if (time > 0 && expiryTime > 0) {
            return expiryTime > time;
        }
        return (MRGS.timeUnix() - transaction.getTimestamp()) < expirySeconds;
    }

    enum Version {
        V1(1),
        V2(2);

        final int ver;

        Version(int ver) {
           this.ver = ver;
        }
    }

    private Version readVersion() {
        // The stored number maps to an enum position as ver minus 1, so 1 gives V1 and 2 gives V2.
        // An out-of-range value such as 0 or 3 throws and falls back to V1.
        final int ver = MRGS.getUserDefaults(storageVersionKey, Version.V1.ver);
        try {
            return Version.values()[ver - 1];
        } catch (Exception e) {
            return Version.V1;
        }
    }

    private String getFilePath()
    {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    synchronized public StoredTransaction getTransaction(String billingProductId, String userId) {

        // An empty product or user id never matches.
        if (MRGSStringUtils.isEmpty(billingProductId)
            ||MRGSStringUtils.isEmpty(userId)) {
            return null;
        }

        // Loading is triggered by an empty map, so a storage with nothing saved rereads the file
        // on every call.
        if (transactions.isEmpty()) {
            load();
        }
        final StoredTransaction result = transactions.get(billingProductId);

        if (result != null
                && result.getUserId().equals(userId)
                && isValid(result)) {
            return result;
        }

        return null;
    }

    /**
     * Moving from V1 deletes the old file instead of converting it. V2 is recorded only if the
     * delete succeeds, so a failed delete is retried on the next load. With no file present, the
     * stored version is only ever raised, never lowered.
     */
    void migrate(Version newVersion) {
        final Version oldVersion = readVersion();
        if (oldVersion != newVersion && MRGSFileManager.existFile(getFilePath())) {
            MRGSLog.d("MRGSBilling - transaction storage: " + "start migration from " + oldVersion.ver + " to " + newVersion.ver);

            if (oldVersion == Version.V1) {
                MRGSLog.d("MRGSBilling - transaction storage: migrate from v1 to v2");
                if (MRGSFileManager.deleteFileSilently(new File(getFilePath()))) {
                    MRGSLog.d("MRGSBilling - transaction storage: migration completed");
                    MRGS.setUserDefaults(storageVersionKey, Version.V2.ver);
                }
            } else {
                MRGSLog.d("MRGSBilling - transaction storage: migration completed");
                MRGS.setUserDefaults(storageVersionKey, newVersion.ver);
            }
        } else {
            MRGSLog.d("MRGSBilling - transaction storage is up-to-date");

            if (oldVersion.ver < newVersion.ver) {
                MRGS.setUserDefaults(storageVersionKey, newVersion.ver);
            }
        }
    }

    public void writeTransactions(Map<String, StoredTransaction> transactions) {
        // An empty map writes nothing, leaving any existing file as it was.
        if (!transactions.isEmpty()) {
            final JSONArray array = new JSONArray();
            for (StoredTransaction transaction: transactions.values()) {
                // A transaction that fails to serialise is logged and left out, while the rest are
                // still written.
                try {
                    final JSONObject transactionJson = transaction.toJson();
                    array.put(transactionJson);
                } catch (JSONException e) {
                    MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
                }
            }

            final String dataStr = array.toString();
            final Charset utf8 = Charset.forName("utf-8");
            // The JSON text is encoded as UTF-8, while the key bytes come from getBytes() with the
            // platform default charset.
            final byte[] dataBytes = MRGS.encode(dataStr.getBytes(utf8), buildKey().getBytes());
            MRGSFileManager.writeFile(dataBytes, getFilePath());
        }
    }

    synchronized public void save(StoredTransaction transaction) {
        // Loading before inserting keeps transactions already on disk from being replaced by a
        // file that holds only the new one.
        if (transactions.isEmpty()) load();
        // A transaction with an empty product id is dropped and nothing is written.
        if (MRGSStringUtils.isNotEmpty(transaction.getProductId())) {
            transactions.put(transaction.getProductId(), transaction);
            writeTransactions(transactions);
        }
    }

    synchronized public boolean hasValidTransaction(String billingProductId, String userId) {

        if (MRGSStringUtils.isEmpty(billingProductId)
                || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        if (transactions.isEmpty()) {
            load();
        }

        final StoredTransaction result = transactions.get(billingProductId);
        return result != null
                && result.getUserId().equals(userId)
                && isValid(result);
    }

    List<StoredTransaction> getTransactions() {
        // Returns a copy of the current values. It does not load, so the list is empty until a
        // loading call has run.
        return new ArrayList<>(transactions.values());
    }

    void load() {
        migrate(currentVersion);

        final Map<String, StoredTransaction> dataFromFile = readTransactions();
        // putAll merges, so file entries replace in-memory entries that have the same product id.
        transactions.putAll(dataFromFile);
    }

    public Map<String, StoredTransaction> readTransactions()
    {
        Map<String, StoredTransaction> map = new HashMap<>();

        final byte[] content = MRGSFileManager.readFile(getFilePath());

        // A null read result yields an empty map.
        if (content == null) {
            return map;
        }

        final byte[] decodedBytes = MRGS.decode(content, buildKey().getBytes());
        if (decodedBytes == null) {
            MRGSLog.d("MRGSBilling couldn't decode transactions");
            return map;
        }
        final Charset utf8 = Charset.forName("utf-8");

        String transactionJsonStr = new String(decodedBytes, utf8);

        try
        {
            final JSONArray transactionArray = new JSONArray(transactionJsonStr);
            for (int i = 0; i < transactionArray.length(); i++) {
                try {
                    final JSONObject transactionJson = transactionArray.getJSONObject(i);
                    StoredTransaction transaction = new StoredTransaction(transactionJson);
                    // Entries that fail to parse are skipped, and a later entry with the same
                    // product id replaces an earlier one.
                    map.put(transaction.getProductId(), transaction);
                } catch (Exception e) {
                    MRGSLog.error("MRGSBilling couldn't parse transaction, cause: " + e);
                }
            }
        } catch (JSONException e)
        {
            MRGSLog.error("MRGSBilling couldn't read transactions, cause: " + e);
            return map;
        }

        return map;
    }
}
