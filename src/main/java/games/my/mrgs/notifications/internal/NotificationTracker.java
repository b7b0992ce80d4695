/*
 * Records push-notification events: a notification being clicked, a notification being delivered,
 * and errors when a local or remote notification fails to show. When the application's app id is
 * empty, each event is written to a private SharedPreferences file under its own key instead of
 * being sent. Otherwise, clicks and deliveries are queued through MRGSTransferManager as a request
 * with a GET action and a POST id. Show errors become a metric, plus a tracker event when the
 * latest remote config enables it. The has/get/remove accessors let other code read those stored
 * values back later and clear them. Each key holds one value, so a second save before a removal
 * overwrites the first.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

// отвечает за трекинг событий, связанных с push-нотификациями
class NotificationTracker
{
    // имя поля с типом действия в GET-параметрах запроса
    private static final String ACTION_NAME = "action";
    // значение, переданное в ACTION_NAME, которое соответствует событию клика по пуш-уведомлению
    private static final String ACTION_CLICK_PUSH_NOTIFICATION = "clickPushNotification";
    /**
     * Название ключа в POST-параметрах запроса, содержащего id пуш-уведомления.
     */
    private static final String PUSH_ARTIKUL_ID_ACTION_NAME = "pushArtikulId";
    // значение, переданное в ACTION_NAME, которое соответствует событию прихода пуш-уведомления на устройство
    private static final String ACTION_PENDING_PUSH_NOTIFICATION = "PushNotificationDidDelivered";


    /**
     * Every stored id and error lives in this one preferences file, so the has/get/remove methods
     * must use the same name to see what the save methods wrote.
     */
    private static final String SHARED_PREF_NAME = "pushNotifications";
    private static final String CLICK_NOTIFICATION_ID_KEY = "click.notificationId";
    private static final String PENDING_NOTIFICATION_ID_KEY = "pending.notificationId";
    private static final String TAG = "NotificationTracker";
    private static final String REMOTE_NOTIFICATION_ERROR_KEY = "remoteNotificationErrorKey";
    private static final String LOCAL_NOTIFICATION_ERROR_KEY = "localNotificationErrorKey";
    /**
     * Shared by both error paths; the last addMetric argument tells them apart, 0 for a local
     * error and 1 for a remote one.
     */
    private static final int METRIC_CODE_NOTIFICATION_ERROR = -24;


    private static SharedPreferences preferences(@NonNull final Context context) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Relies on MRGService.getAppContext() being non-null; its one caller checks that first.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext()
            .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void remove(
        @NonNull final Context context, @NonNull final String key) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * If the application context is not yet available, the click id is not stored anywhere and is
     * lost.
     */
    private static void saveClickNotificationAction(final long notificationId) {
        Context applicationContext = MRGService.getAppContext();
        if (applicationContext != null) {
            SharedPreferences preferences = preferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(CLICK_NOTIFICATION_ID_KEY, notificationId).apply();
        }
    }

    private static void savePendingNotificationAction(
        @NonNull final Context context, final long notificationId) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PENDING_NOTIFICATION_ID_KEY, notificationId).apply();
    }

    static boolean hasClickedNotification(@NonNull final Context context) {
        return preferences(context).contains(CLICK_NOTIFICATION_ID_KEY);
    }

    static boolean hasPendingNotification(@NonNull final Context context) {
        return preferences(context).contains(PENDING_NOTIFICATION_ID_KEY);
    }

    /** Возвращает id клика по пуш-нотификации */
    static long getClickedNotification(@NonNull final Context context) {
        // Returns 0 when nothing is stored, which cannot be told apart from a stored id of 0, so
        // callers should check hasClickedNotification first.
        final long DEFAULT_ID = 0L;
        return preferences(context).getLong(CLICK_NOTIFICATION_ID_KEY, DEFAULT_ID);
    }

    /**
     * Same default of 0 as getClickedNotification; use hasPendingNotification to see whether an id
     * is actually stored.
     */
    static long getPendingNotification(@NonNull final Context context) {
        final long DEFAULT_ID = 0L;
        return preferences(context).getLong(PENDING_NOTIFICATION_ID_KEY, DEFAULT_ID);
    }

    private static void saveLocalNotificationShowError(
        @NonNull final Context context, @NonNull final JSONObject error) {

        preferences(context).edit().putString(LOCAL_NOTIFICATION_ERROR_KEY, error.toString()).apply();
    }

    static boolean hasLocalNotificationShowError(@NonNull final Context context) {
        return preferences(context).contains(LOCAL_NOTIFICATION_ERROR_KEY);
    }
    @Nullable
    static JSONObject getLocalNotificationShowError(@NonNull final Context context) {
        // A missing or empty string gives null. A string that fails to parse is logged and also
        // gives null, but it stays in preferences until removeLocalNotificationShowError is
        // called.
        String data = preferences(context).getString(LOCAL_NOTIFICATION_ERROR_KEY, null);
        if (MRGSStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read local notification show error, cause: ", e);
            return null;
        }
    }
    static void removeLocalNotificationShowError(@NonNull final Context context) {
        remove(context, LOCAL_NOTIFICATION_ERROR_KEY);
    }


    private static void saveRemoteNotificationShowError(
            @NonNull final Context context, @NonNull final JSONObject error) {
        // The removal and the write are two separate edits, each applied asynchronously.
        remove(context, REMOTE_NOTIFICATION_ERROR_KEY);
        preferences(context).edit().putString(REMOTE_NOTIFICATION_ERROR_KEY, error.toString()).apply();
    }

    static boolean hasRemoteNotificationShowError(@NonNull final Context context) {
        return preferences(context).contains(REMOTE_NOTIFICATION_ERROR_KEY);
    }
    @Nullable
    static JSONObject getRemoteNotificationShowError(@NonNull final Context context) {
        // Same handling as the local error read: missing, empty or unparsable data yields null,
        // and the stored string is left in place.
        String data = preferences(context).getString(REMOTE_NOTIFICATION_ERROR_KEY, null);
        if (MRGSStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't read remote notification show error, cause: ", e);
            return null;
        }
    }
    static void removeRemoteNotificationShowError(@NonNull final Context context) {
        remove(context, REMOTE_NOTIFICATION_ERROR_KEY);
    }

    static void removeClickedNotificationAction(@NonNull final Context context) {
        // чистим только ключ id клика по пуш-нотификации
        remove(context, CLICK_NOTIFICATION_ID_KEY);
    }

    static void removePendingNotification(@NonNull final Context context) {
        // чистим только ключ id пуш-нотификации, полученной приложением
        remove(context, PENDING_NOTIFICATION_ID_KEY);
    }

    /** Трекаем кликнутую пуш-нотификацию */
    static void trackClick(final long notificationId)
    {
        // A null or empty app id sends the id to storage rather than the network; the stored value
        // can later be read back with getClickedNotification.
        final String appId = MRGSApplication.getInstance().getAppId();
        // если appId есть, то шлем метрику на бэкэнд, иначе сохраняем значение пуш нотификации в SharedPreferences
        if (TextUtils.isEmpty(appId))
        {
            MRGSLog.d(TAG + " save " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            saveClickNotificationAction(notificationId);
        }
        else
        {
            // Builds the nested map {"GET": {"action": "clickPushNotification"}, "POST":
            // {"pushArtikulId": notificationId}}. For example, id 17 is queued with pushArtikulId
            // 17.
            MRGSMap parameters = new MRGSMap();
            MRGSMap getMap = new MRGSMap();
            getMap.put(ACTION_NAME, ACTION_CLICK_PUSH_NOTIFICATION);
            parameters.put(GET, getMap);

            MRGSMap postMap = new MRGSMap();
            postMap.put(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            parameters.put(POST, postMap);

            MRGSLog.d(TAG + " send " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(parameters);
        }
    }

    /**
     * Трекаем доставленную на устройство пуш-нотификацию
     * */
    public static void trackPending(@NonNull final Context context, final long notificationId)
    {
        // Unlike trackClick, this uses the passed context for storage, so it does not depend on
        // MRGService.getAppContext().
        final String appId = MRGSApplication.getInstance().getAppId();
        // если appId есть, то шлем метрику на бэкэнд, иначе сохраняем значение пуш нотификации в SharedPreferences
        if (TextUtils.isEmpty(appId))
        {
            MRGSLog.d(TAG + " save " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);
            savePendingNotificationAction(context, notificationId);
        }
        else
        {
            // Same request shape as a click, but the action is "PushNotificationDidDelivered".
            MRGSMap parameters = new MRGSMap();
            MRGSMap getMap = new MRGSMap();
            getMap.put(ACTION_NAME, ACTION_PENDING_PUSH_NOTIFICATION);
            parameters.put(GET, getMap);

            MRGSMap postMap = new MRGSMap();
            postMap.put(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId);
            parameters.put(POST, postMap);

            MRGSLog.d(TAG + " send " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(parameters);
        }
    }

    public static void trackLocalNotificationShowError(
            @NonNull final Context context, @Nullable final JSONObject error) {
        // A null error is ignored entirely: it is neither sent nor stored.
        if (error == null) {
            return;
        }
        final String appId = MRGSApplication.getInstance().getAppId();

        if (MRGSStringUtils.isNotEmpty(appId)) {
            MRGSLog.d(TAG + " send local notification show error to server: " + error);

            // The metric is added before the JSON is converted, so a JSONException from
            // MRGSJson.toHashMap drops only the tracker event; the metric still counts the error.
            try {
                // отправляем метрику
                MRGSMetrics.addMetric(METRIC_CODE_NOTIFICATION_ERROR, 0, 0, 0);
                // и событие трекера, если включено в конфиге
                 if (isSendNotificationErrorLogsEnabled()) {
                    MRGSTracker.trackEvent("notificationTrackingError",
                            MRGSJson.toHashMap(error));
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " couldn't send local notification show error to server, cause: ", e);
            }
        }
        else {
            // The whole JSON object is stored as its string form. It can be read back with
            // getLocalNotificationShowError, which returns null if the string does not parse.
            MRGSLog.d(TAG + " save local notification show error: " + error);
            saveLocalNotificationShowError(context, error);
        }
    }

    public static void trackRemoteNotificationShowError(
            @NonNull final Context context, @Nullable final JSONObject error) {
        if (error == null) {
            return;
        }
        final String appId = MRGSApplication.getInstance().getAppId();

        if (MRGSStringUtils.isNotEmpty(appId)) {
            MRGSLog.d(TAG + " send remote notification show error to server: " + error);

            // Same flow as the local error path, except that the metric's last argument is 1.
            try {
                // отправляем метрику
                MRGSMetrics.addMetric(METRIC_CODE_NOTIFICATION_ERROR, 0, 0, 1);
                // и событие трекера, если включено в конфиге
                if (isSendNotificationErrorLogsEnabled()) {
                    MRGSTracker.trackEvent("notificationTrackingError",
                            MRGSJson.toHashMap(error));
                }
                } catch (JSONException e) {
                MRGSLog.error(TAG + " couldn't send remote notification show error to server, cause: ", e);
            }
        }
        else {
            MRGSLog.d(TAG + " save remote notification show error: " + error);
            // Stored under a key separate from local errors, so one local error and one remote
            // error can be pending at the same time.
            saveRemoteNotificationShowError(context, error);
        }
    }

    private static boolean isSendNotificationErrorLogsEnabled() {
        // With no config loaded yet, the answer is false and no tracker event is sent.
        MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();

        return latestConfig != null && latestConfig.isSendNotificationsLogsEnable();
    }

    /**
     * These two strings are the top-level keys of the request map built in trackClick and
     * trackPending.
     */
    private static final String GET = "GET";
    private static final String POST = "POST";
}
