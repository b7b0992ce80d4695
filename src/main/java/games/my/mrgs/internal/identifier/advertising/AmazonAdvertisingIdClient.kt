/*
 * Reads the device's advertising identifier and limit-ad-tracking flag from Settings.Secure and
 * caches them in a process-wide singleton. getInfo builds an AmazonInfo once under double-checked
 * locking, and id and hasId only read that cached value, so they give null and false until getInfo
 * has succeeded. isAvailable separately probes both settings once and caches the boolean result.
 * Both paths lock on the same object.
 */
package games.my.mrgs.internal.identifier.advertising

import android.content.Context
import android.provider.Settings

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.identifier.IdClient

object AmazonAdvertisingIdClient : IdClient {

    /**
     * Null means not yet probed; once isAvailable stores a result it is never recomputed.
     */
    @Volatile
    private var _isAvailable: Boolean? = null

    @Volatile
    private var info: IdClient.Info? = null

    override val id: String?
        get() = info?.id

    @Throws(Exception::class, Settings.SettingNotFoundException::class)
    override fun getInfo(context: Context): IdClient.Info {
        MRGSLog.function()
        if (info == null) {
            synchronized(this) {
                if (info == null) {
                    val amazonContentResolver = context.contentResolver
                    // A missing advertising_id becomes an empty string rather than null, so after
                    // this hasId reports true even with no real identifier.
                    val amazonFireId = Settings.Secure.getString(amazonContentResolver, "advertising_id") ?: ""
                    // getInt without a default throws SettingNotFoundException when the setting is
                    // absent, leaving info null so a later call retries; only the value 1 counts
                    // as enabled.
                    val isLimitAdTracking = Settings.Secure.getInt(amazonContentResolver, "limit_ad_tracking") == 1
                    info = AmazonInfo(amazonFireId, isLimitAdTracking)
                }
                return info!!
            }
        }
        return info!!
    }

    override fun hasId(): Boolean {
        return info?.id != null
    }

    override fun isAvailable(context: Context): Boolean {
        // synchronized is inline, so the inner return leaves isAvailable directly with the value
        // cached by a thread that got the lock first.
        return _isAvailable ?: synchronized(this) {
            return _isAvailable ?: try {
                val amazonContentResolver = context.contentResolver
                Settings.Secure.getString(amazonContentResolver, "advertising_id")
                // getString returns null rather than throwing for a missing key, so availability
                // depends only on limit_ad_tracking existing; exceptions other than
                // SettingNotFoundException propagate and nothing is cached.
                Settings.Secure.getInt(amazonContentResolver, "limit_ad_tracking")
                true
            } catch (cause: Settings.SettingNotFoundException) {
                MRGSLog.warning("AFID is not available, cause: $cause")
                false
            }.also {
                _isAvailable = it
            }
        }
    }

    private class AmazonInfo(
        private val advertisingId: String,
        override val isLimitAdTrackingEnabled: Boolean
    ) : IdClient.Info {

        override val id: String
            get() = advertisingId

        override fun toString(): String {
            return "AmazonInfo.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}'
        }
    }
}
