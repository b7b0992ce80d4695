/*
 * Adapts the UMP SDK's ConsentDebugSettings.Builder to the MRGS builder API. Each setter forwards
 * to a wrapped SDK builder and returns this for chaining, and build wraps the SDK result in
 * ConsentDebugSettingsWrapper.
 */
package games.my.mrgs.ump.internal

import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

internal class ConsentDebugSettingsBuilder(context: Context) :
    MRGSUmpConsentDebugSettings.Builder() {

    private val builder = ConsentDebugSettings.Builder(context)

    override fun addTestDeviceHashedId(hashedId: String): MRGSUmpConsentDebugSettings.Builder {
        builder.addTestDeviceHashedId(hashedId)
        return this
    }

    override fun build(): MRGSUmpConsentDebugSettings {
        return ConsentDebugSettingsWrapper(builder.build())
    }

    /**
     * The value is passed on unchecked, so it should be one of the SDK's
     * ConsentDebugSettings.DebugGeography constants.
     */
    override fun setDebugGeography(debugGeography: Int): MRGSUmpConsentDebugSettings.Builder {
        builder.setDebugGeography(debugGeography)
        return this
    }
}
