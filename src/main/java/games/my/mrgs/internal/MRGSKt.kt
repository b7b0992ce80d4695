package games.my.mrgs.internal

/**
 * The app's default deep-link scheme.
 */
fun getDefaultDeeplinkScheme(): String {
    throw UnsupportedOperationException("Web billing")
}
