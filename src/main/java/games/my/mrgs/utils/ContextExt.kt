package games.my.mrgs.utils

import android.content.Context
import android.os.Build

/**
 * The package that installed this app, or null when unknown.
 */
fun Context.getInstallerPackageName(): String? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
} catch (e: Exception) {
    null
}
