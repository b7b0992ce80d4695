/*
 * Builds the Intent that hands a scheduled local notification to MRGSLocalNotificationReceiver,
 * and decides whether a notification is too old to fire. newLocalNotificationIntent copies the
 * fields of an MRGSPushNotification into string-keyed extras. Numeric resource ids in the
 * custom-view data are turned into resource entry names through ResourcesUtils, and the resulting
 * maps are stored as JSON strings. The title falls back to the application label, then to the
 * package name, when the notification has none.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;

import java.util.Map;

final class NotificationUtils
{
    /**
     * Both key and value are treated as resource ids. An entry is skipped, with an error logged,
     * when either id does not resolve to a name. For example, {viewId: drawableId} becomes
     * {"view_name": "drawable_name"}. An empty input map is returned as the same object, not a
     * copy.
     */
    private static MRGSMap convertAllIdsToResName(@NonNull final Context context, @NonNull final MRGSMap iconsIdMap)
    {
        if (iconsIdMap.isEmpty())
        {
            return iconsIdMap;
        }

        MRGSMap iconsNameMap = new MRGSMap();

        for (Map.Entry<?, ?> entry : iconsIdMap.entrySet())
        {
            int key = convertDataToInteger(entry.getKey());
            final String resourceEntryName = ResourcesUtils.getResourceEntryName(context, key);

            if (resourceEntryName == null)
            {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            int value = convertDataToInteger(entry.getValue());
            final String resourceEntryTypeName = ResourcesUtils.getResourceEntryName(context, value);

            if (resourceEntryTypeName == null)
            {
                MRGSLog.error("MRGSNotification: Couldn't find resources by id: " + entry.getValue());
                continue;
            }

            iconsNameMap.put(resourceEntryName, resourceEntryTypeName);
        }

        return iconsNameMap;
    }

    /**
     * Only Integer and String are converted. For example, "42" gives 42, while a Long 42L or any
     * other type gives 0, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    private static int convertDataToInteger(@NonNull final Object data)
    {
        int result = 0;

        // значение может прийти как Integer или как String
        if (data instanceof Integer)
        {
            result = (Integer)data;
        }
        else if (data instanceof String)
        {
            result = Integer.parseInt((String)data);
        }

        return result;
    }

    /**
     * Only the keys are resolved; each value is kept as given, because here the values are literal
     * text rather than ids.
     */
    private static MRGSMap convertOnlyViewIdsToResName(@NonNull final Context context, @NonNull final MRGSMap viewIdContextMap)
    {
        if (viewIdContextMap.isEmpty())
        {
            return viewIdContextMap;
        }

        MRGSMap viewIdsNameMap = new MRGSMap();

        for (Map.Entry<?, ?> entry : viewIdContextMap.entrySet())
        {
            int key = convertDataToInteger(entry.getKey());
            final String resourceEntryName = ResourcesUtils.getResourceEntryName(context, key);

            if (resourceEntryName == null)
            {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            viewIdsNameMap.put(resourceEntryName, entry.getValue());
        }

        return viewIdsNameMap;
    }

    /**
     * Any non-null title is kept, even an empty one. Otherwise the application label is used. The
     * package name is the result when the PackageManager is null or the package lookup throws
     * NameNotFoundException.
     */
    private static String getTitle(final Context context, final MRGSPushNotification pushNotification)
    {
        String title = pushNotification.getTitle();
        if (title != null)
        {
            return title;
        }

        String titleBackUp = context.getPackageName();
        try
        {
            PackageManager pm = context.getPackageManager();
            if (pm != null)
            {
                return pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("MRGService", e.getMessage(), e);
        }

        return titleBackUp;
    }

    private NotificationUtils()
    {
    }

    /**
     * 604800 seconds is seven days; multiplying by 1000 gives 604800000 milliseconds, the unit of
     * Date.getTime().
     */
    private static final long ONE_WEEK = 604800 * 1000L;

    private static final String NOTIFICATION_ID = "MRGSNotificationId";
    private static final String TITLE = "MRGSNotificationTitle";
    private static final String MESSAGE = "MRGSNotificationMessage";
    private static final String SOUND = "MRGSNotificationSound";
    private static final String BADGE = "MRGSNotificationBadgeNumber";
    private static final String GROUP = "MRGSNotificationGroupId";
    private static final String GROUP_MESSAGE = "MRGSNotificationGroupMessage";
    private static final String GROUP_TITLE = "MRGSNotificationGroupTitle";
    private static final String IMAGE_BIG = "mrgs.notification.icon_large";
    private static final String IMAGE_SMALL = "mrgs.notification.icon_small";
    private static final String NOTIFICATION_VISIBILITY = "MRGSLargeNotificationChannelVisibility";
    private static final String CHANNEL_ID = "MRGSLargeNotificationChannelId";
    private static final String CHANNEL_NAME = "MRGSLargeNotificationChannelName";
    private static final String CHANNEL_GROUP_ID = "MRGSLargeNotificationChannelGroupId";
    private static final String CHANNEL_GROUP_NAME = "MRGSLargeNotificationChannelGroupName";
    private static final String CUSTOM_VIEW_ID = "mrgs.notification.custom.view_id";
    private static final String CUSTOM_SMALL_VIEW_ID = "mrgs.notification.custom.group_counter_id";
    private static final String CUSTOM_IMAGE = "mrgs.notification.custom.image";
    private static final String CUSTOM_TEXT = "mrgs.notification.custom.text";
    private static final String CUSTOM_TEXT_STRINGS = "mrgs.notification.custom.text_strings";
    private static final String DEVELOPER_PAYLOAD = "MRGSNotificationDeveloperPayload";

    /**
     * A non-positive currentTime turns the check off. Otherwise the notification is expired only
     * when its trigger time is in the past by at least ONE_WEEK, in the milliseconds of
     * getDate().getTime(). For example, a difference of 604800000 counts as expired and 604799999
     * does not.
     */
    public static boolean isNotificationExpired(@NonNull final MRGSPushNotification pushNotification, final long currentTime)
    {
        if (currentTime <= 0)
        {
            return false;
        }

        // Requires getDate() to be non-null whenever currentTime is positive.
        final long triggerAt = pushNotification.getDate().getTime();

        return triggerAt < currentTime && (currentTime - triggerAt) >= ONE_WEEK;
    }

    /**
     * Returns an explicit intent to MRGSLocalNotificationReceiver. Id, title, message, small icon,
     * sound, badge, group fields and visibility are always put; the large icon, the payload,
     * custom ids, custom maps and channel fields are added only when present. The three custom
     * maps are read with size() directly, so the notification must supply them non-null.
     */
    public static Intent newLocalNotificationIntent(@NonNull Context context, final MRGSPushNotification pushNotification)
    {
        Intent notification = new Intent(context, MRGSLocalNotificationReceiver.class);
        notification.putExtra(NOTIFICATION_ID, pushNotification.getId());
        notification.putExtra(TITLE, getTitle(context, pushNotification));
        notification.putExtra(MESSAGE, pushNotification.getMessage());
        notification.putExtra(IMAGE_SMALL, pushNotification.getIcon());
        notification.putExtra(SOUND, pushNotification.getSound());
        notification.putExtra(BADGE, pushNotification.getBadgeNumber());
        notification.putExtra(GROUP, pushNotification.getGroupId());
        notification.putExtra(GROUP_MESSAGE, pushNotification.getGroupMessage());
        notification.putExtra(GROUP_TITLE, pushNotification.getGroupTitle());
        notification.putExtra(NOTIFICATION_VISIBILITY, pushNotification.getVisibility());

        if (pushNotification.getLargeIcon() != null)
        {
            notification.putExtra(IMAGE_BIG, pushNotification.getLargeIcon());
        }

        MRGSMap developerPayload = pushNotification.getDeveloperPayload();
        // A null or empty payload leaves the extra absent rather than storing an empty JSON
        // string.
        if ((developerPayload != null) && !developerPayload.isEmpty())
        {
            notification.putExtra(DEVELOPER_PAYLOAD, developerPayload.asJsonString());
        }

        // An id that does not resolve to a resource name leaves CUSTOM_VIEW_ID out of the intent.
        final String customViewId = ResourcesUtils.getResourceEntryName(context, pushNotification.getCustomViewId());
        if (customViewId != null)
        {
            notification.putExtra(CUSTOM_VIEW_ID, customViewId);
        }

        final String customSmallViewId = ResourcesUtils.getResourceEntryName(context, pushNotification.getCustomGroupCounterId());
        if (customSmallViewId != null)
        {
            notification.putExtra(CUSTOM_SMALL_VIEW_ID, customSmallViewId);
        }

        final MRGSMap customImageIds = pushNotification.getCustomImage();
        // An empty map adds no extra. Conversion may still produce an empty map if no ids resolve,
        // and that is stored as an empty JSON object.
        if (customImageIds.size() > 0)
        {
            // заменяем id ключей и значений на имена ресурсов
            MRGSMap customImagesName = convertAllIdsToResName(context, customImageIds);
            notification.putExtra(CUSTOM_IMAGE, customImagesName.asJsonString());
        }

        final MRGSMap customTextIds = pushNotification.getCustomText();
        if (customTextIds.size() > 0)
        {
            // заменяем id ключей и значений на имена ресурсов
            MRGSMap customTextsName = convertAllIdsToResName(context, customTextIds);
            notification.putExtra(CUSTOM_TEXT, customTextsName.asJsonString());
        }

        // Keys are view ids and values are the text to show; only the keys become resource names.
        final MRGSMap viewIdsContext = pushNotification.getCustomTextStrings();
        if (viewIdsContext.size() > 0)
        {
            // заменяем id представлений на имена ресурсов, а сами значения оставляем как есть
            MRGSMap customTextStrings = convertOnlyViewIdsToResName(context, viewIdsContext);
            notification.putExtra(CUSTOM_TEXT_STRINGS, customTextStrings.asJsonString());
        }

        // Each channel extra is put only when non-null, so the reader sees a missing extra rather
        // than a null value.
        if (pushNotification.getChannelId() != null)
        {
            notification.putExtra(CHANNEL_ID, pushNotification.getChannelId());
        }

        if (pushNotification.getChannelName() != null)
        {
            notification.putExtra(CHANNEL_NAME, pushNotification.getChannelName());
        }

        if (pushNotification.getChannelGroupId() != null)
        {
            notification.putExtra(CHANNEL_GROUP_ID, pushNotification.getChannelGroupId());
        }

        if (pushNotification.getChannelGroupName() != null)
        {
            notification.putExtra(CHANNEL_GROUP_NAME, pushNotification.getChannelGroupName());
        }

        return notification;
    }
}
