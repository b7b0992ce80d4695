package games.my.mrgs.internal.bus.data

/**
 * Outcome of the consent collection.
 */
enum class ConsentStatus {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT
}
