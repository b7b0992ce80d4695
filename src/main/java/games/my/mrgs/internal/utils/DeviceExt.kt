package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The device id (OpenUDID) once it is resolved; null when it cannot be.
 */
suspend fun MRGSDevice.getDeviceId(): String? = suspendCoroutine { continuation ->
    getOpenUDID { deviceId -> continuation.resume(deviceId) }
}
