package games.my.mrgs.internal.identifier

import android.content.Context

/**
 * A source of one kind of device identifier (advertising or vendor id). The id is cached: [id] is
 * null until [getInfo] has succeeded once.
 */
interface IdClient {

    val id: String?

    fun hasId(): Boolean

    fun isAvailable(context: Context): Boolean

    /**
     * Fetches and caches the identifier; may block, so it must not run on the main thread.
     */
    @Throws(Exception::class, NoClassDefFoundError::class)
    fun getInfo(context: Context): Info

    interface Info {
        val id: String?
        val isLimitAdTrackingEnabled: Boolean
    }

    companion object {
        /**
         * Values that are treated as no id at all, such as the all-zero advertising id reported
         * when the user limits ad tracking.
         */
        @JvmField
        val INVALID_IDS: Collection<String> = setOf(
            "00000000-0000-0000-0000-000000000000",
            ""
        )
    }
}
