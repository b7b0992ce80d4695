package games.my.mrgs.notifications.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import games.my.mrgs.notifications.internal.utils.ResourcesUtils

/**
 * Builds notifications from local-notification intents and from push data. Null means there is
 * nothing to show.
 */
internal object NotificationHelper {

    /** Extra of the content intent of a push: its server id, tracked as a click on app start. */
    const val EXTRA_PUSH_ID = "mrgs.notification.push_id"

    private const val DEFAULT_CHANNEL_ID = "mrgs_notifications"

    @Throws(Exception::class)
    fun makeLocal(context: Context, intent: Intent): NotificationItem? {
        val message = intent.getStringExtra("MRGSNotificationMessage") ?: return null
        val id = intent.getIntExtra("MRGSNotificationId", -1)
        val builder = newBuilder(
            context,
            intent.getStringExtra("MRGSLargeNotificationChannelId"),
            intent.getStringExtra("MRGSLargeNotificationChannelName"),
            intent.getStringExtra("MRGSNotificationTitle"),
            message,
            intent.getStringExtra("mrgs.notification.icon_small"),
            launchIntent(context)
        )
        builder.setNumber(intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
        val visibility = intent.getIntExtra("MRGSLargeNotificationChannelVisibility", -1000)
        if (visibility != -1000) builder.setVisibility(visibility)
        intent.getStringExtra("mrgs.notification.icon_large")?.let { name ->
            val resId = ResourcesUtils.getDrawableOrMipmapId(context, name)
            if (resId != ResourcesUtils.ID_NULL) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, resId))
            }
        }
        return NotificationItem(context, id.toLong(), builder.build())
    }

    /**
     * Push data keys: pushArtikulId (server id), message, and optional title, channelId,
     * channelName, badge and icon. Data without a message or an id is not shown.
     */
    @Throws(Exception::class)
    fun makeRemote(context: Context, data: Map<String, String>): NotificationItem? {
        val message = data["message"] ?: return null
        val pushId = data["pushArtikulId"]?.toLong() ?: return null
        val intent = launchIntent(context)?.putExtra(EXTRA_PUSH_ID, pushId)
        val builder = newBuilder(
            context, data["channelId"], data["channelName"], data["title"], message, data["icon"], intent
        )
        data["badge"]?.let { builder.setNumber(it.toInt()) }
        return NotificationItem(context, pushId, builder.build())
    }

    private fun launchIntent(context: Context): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)

    private fun newBuilder(
        context: Context,
        channelId: String?,
        channelName: String?,
        title: String?,
        message: String,
        icon: String?,
        contentIntent: Intent?
    ): NotificationCompat.Builder {
        val channel = channelId ?: DEFAULT_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channel) == null) {
                val name = channelName ?: context.applicationInfo.loadLabel(context.packageManager)
                manager.createNotificationChannel(
                    NotificationChannel(channel, name, NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
        var smallIcon = icon?.let { ResourcesUtils.getDrawableOrMipmapId(context, it) } ?: ResourcesUtils.ID_NULL
        if (smallIcon == ResourcesUtils.ID_NULL) smallIcon = context.applicationInfo.icon
        if (smallIcon == ResourcesUtils.ID_NULL) smallIcon = android.R.drawable.sym_def_app_icon

        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(smallIcon)
            .setContentTitle(title ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(message)
            .setAutoCancel(true)
        if (contentIntent != null) {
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
