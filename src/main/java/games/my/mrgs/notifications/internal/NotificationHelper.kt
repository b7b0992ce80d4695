/*
 * Turns two inputs into NotificationItems: makeLocal reads the extras of a local-notification
 * intent, and makeRemote reads a push data map. Both use newBuilder. From Android O on, newBuilder
 * creates the channel and its group when missing. It also picks a small icon with fallbacks and
 * attaches a PendingIntent for the app's launch activity. Only makeLocal adds a sound, visibility,
 * a large icon, a custom layout and a group summary.
 */
package games.my.mrgs.notifications.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import games.my.mrgs.notifications.internal.utils.ResourcesUtils
import org.json.JSONObject

/**
 * Builds notifications from local-notification intents and from push data. Null means there is
 * nothing to show.
 */
internal object NotificationHelper {

    /** Extra of the content intent of a push: its server id, tracked as a click when an activity opens with it. */
    const val EXTRA_PUSH_ID = "mrgs.notification.push_id"

    /**
     * Used when the input names no channel. The channel is created on first use, named after the
     * app label unless a name is given.
     */
    private const val DEFAULT_CHANNEL_ID = "mrgs_notifications"

    @Throws(Exception::class)
    fun makeLocal(context: Context, intent: Intent): NotificationItem? {
        // A missing message returns null before any channel is created.
        val message = intent.getStringExtra("MRGSNotificationMessage") ?: return null
        // Defaults to -1 when absent. The id becomes the notify id, widened to Long here and cut
        // back to Int in NotificationItem.show.
        val id = intent.getIntExtra("MRGSNotificationId", -1)
        val channelId = intent.getStringExtra("MRGSLargeNotificationChannelId")
        val channelName = intent.getStringExtra("MRGSLargeNotificationChannelName")
        val icon = intent.getStringExtra("mrgs.notification.icon_small")
        // Null when the package has no launch activity, and then neither notification gets a
        // content intent. The same launch intent also serves the group summary.
        val launch = launchIntent(context)?.apply {
            intent.getStringExtra("MRGSNotificationDeveloperPayload")?.let { putExtra("MRGSNotificationDeveloperPayload", it) }
        }
        val builder = newBuilder(
            context,
            channelId,
            channelName,
            intent.getStringExtra("MRGSNotificationTitle"),
            message,
            icon,
            launch,
            intent.getStringExtra("MRGSNotificationSound")?.let {
                Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/raw/$it")
            },
            intent.getStringExtra("MRGSLargeNotificationChannelGroupId"),
            intent.getStringExtra("MRGSLargeNotificationChannelGroupName")
        )
        // An absent badge gives 0.
        builder.setNumber(intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
        val visibility = intent.getIntExtra("MRGSLargeNotificationChannelVisibility", NotificationManager.VISIBILITY_NO_OVERRIDE)
        // Only an explicit visibility is applied to the builder; the NO_OVERRIDE default leaves
        // the builder's own setting.
        if (visibility != NotificationManager.VISIBILITY_NO_OVERRIDE) builder.setVisibility(visibility)
        intent.getStringExtra("mrgs.notification.icon_large")?.let { name ->
            val resId = ResourcesUtils.getDrawableOrMipmapId(context, name)
            // An unknown name yields ID_NULL and no large icon, so no decode is attempted for an
            // invalid id.
            if (resId != ResourcesUtils.ID_NULL) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, resId))
            }
        }
        intent.getStringExtra("mrgs.notification.custom.view_id")?.let { layout ->
            builder.setCustomContentView(customView(context, intent, layout))
        }
        // A grouped notification comes with the group's summary, posted under the group id as tag.
        val summary = intent.getStringExtra("MRGSNotificationGroupId")?.let { group ->
            builder.setGroup(group)
            // The summary reuses the channel, icon and launch intent, but gets no sound or channel
            // group. By now the channel exists, so this second newBuilder call creates nothing.
            newBuilder(
                context, channelId, channelName, intent.getStringExtra("MRGSNotificationGroupTitle"),
                intent.getStringExtra("MRGSNotificationGroupMessage"), icon, launch
            ).setGroup(group).setGroupSummary(true).build()
        }
        // summary is null when no group id was given.
        return NotificationItem(context, id.toLong(), builder.build(), summary)
    }

    /**
     * The named layout with its images, string resources and texts, all given by resource names.
     */
    private fun customView(context: Context, intent: Intent, layout: String): RemoteViews {
        // Each custom extra is a JSON object from a view's resource name to a value. For example,
        // {"title":"app_name"} under custom.text sets view title to the string resource app_name.
        val views = RemoteViews(context.packageName, ResourcesUtils.getLayoutId(context, layout))
        forEach(intent.getStringExtra("mrgs.notification.custom.image")) { view, name ->
            views.setImageViewResource(ResourcesUtils.getViewId(context, view), ResourcesUtils.getDrawableOrMipmapId(context, name))
        }
        forEach(intent.getStringExtra("mrgs.notification.custom.text")) { view, name ->
            views.setTextViewText(ResourcesUtils.getViewId(context, view), context.getString(ResourcesUtils.getStringId(context, name)))
        }
        // This block runs last, so for the same view a literal text overrides a text resource set
        // above.
        forEach(intent.getStringExtra("mrgs.notification.custom.text_strings")) { view, text ->
            views.setTextViewText(ResourcesUtils.getViewId(context, view), text)
        }
        return views
    }

    private fun forEach(json: String?, action: (String, String) -> Unit) {
        // Null JSON returns at once without calling action. Malformed JSON throws JSONException,
        // which propagates out of makeLocal.
        val map = JSONObject(json ?: return)
        // getString turns non-string values into text; for example, 5 becomes "5".
        map.keys().forEach { action(it, map.getString(it)) }
    }

    /**
     * Push data keys: pushArtikulId (server id), message, and optional title, channelId,
     * channelName, badge and icon. Data without a message or an id is not shown.
     */
    @Throws(Exception::class)
    fun makeRemote(context: Context, data: Map<String, String>): NotificationItem? {
        val message = data["message"] ?: return null
        // A non-numeric id throws NumberFormatException rather than returning null; makeRemote
        // declares Exception for its caller.
        val pushId = data["pushArtikulId"]?.toLong() ?: return null
        val intent = launchIntent(context)?.putExtra(EXTRA_PUSH_ID, pushId)
        val builder = newBuilder(
            context, data["channelId"], data["channelName"], data["title"], message, data["icon"], intent
        )
        // An unparsable badge also throws.
        data["badge"]?.let { builder.setNumber(it.toInt()) }
        // The server id is also the notify id, so two pushes with the same id replace each other
        // on screen.
        return NotificationItem(context, pushId, builder.build())
    }

    private fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)

    private fun newBuilder(
        context: Context,
        channelId: String?,
        channelName: String?,
        title: String?,
        message: String?,
        icon: String?,
        contentIntent: Intent?,
        sound: Uri? = null,
        channelGroupId: String? = null,
        channelGroupName: String? = null
    ): NotificationCompat.Builder {
        val channel = channelId ?: DEFAULT_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, so a name, group or sound passed later for the
            // same id is ignored.
            if (manager.getNotificationChannel(channel) == null) {
                val name = channelName ?: context.applicationInfo.loadLabel(context.packageManager)
                channelGroupId?.let {
                    // The group's name falls back to its id.
                    manager.createNotificationChannelGroup(NotificationChannelGroup(it, channelGroupName ?: it))
                }
                manager.createNotificationChannel(
                    NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                        group = channelGroupId
                        // From O on, the channel's sound is what plays; the builder's setSound
                        // below matters only before O.
                        sound?.let { setSound(it, Notification.AUDIO_ATTRIBUTES_DEFAULT) }
                    }
                )
            }
        }
        // The small icon falls back in three steps: the named resource, then the app icon, then
        // the platform default. For example, an unknown name gives ID_NULL and the app icon is
        // used.
        var smallIcon = icon?.let { ResourcesUtils.getDrawableOrMipmapId(context, it) } ?: ResourcesUtils.ID_NULL
        if (smallIcon == ResourcesUtils.ID_NULL) smallIcon = context.applicationInfo.icon
        if (smallIcon == ResourcesUtils.ID_NULL) smallIcon = android.R.drawable.sym_def_app_icon

        // Auto-cancel removes the notification when it is tapped. A null title falls back to the
        // app label.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(smallIcon)
            .setContentTitle(title ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(message)
            .setSound(sound)
            .setAutoCancel(true)
        if (contentIntent != null) {
            // The request code is the intent's hashCode. FLAG_UPDATE_CURRENT writes this intent's
            // extras, such as a new push id, into a matching existing PendingIntent.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, contentIntent.hashCode(), contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        return builder
    }
}
