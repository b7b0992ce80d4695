package games.my.mrgs.internal

import games.my.mrgs.MRGService

/**
 * The app's default deep-link scheme: "mrgs-" and the app's package name, lower-case.
 */
fun getDefaultDeeplinkScheme(): String {
    return "mrgs-" + MRGService.getAppContext().packageName.lowercase()
}
