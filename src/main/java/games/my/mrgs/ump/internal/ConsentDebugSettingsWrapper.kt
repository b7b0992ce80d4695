package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

/**
 * The MRGS view of UMP debug settings; every getter reads the wrapped UMP object.
 */
internal class ConsentDebugSettingsWrapper(val settings: ConsentDebugSettings) :
    MRGSUmpConsentDebugSettings() {

    override fun getDebugGeography(): Int = settings.debugGeography

    override fun isTestDevice(): Boolean = settings.isTestDevice
}
