package games.my.mrgs.analytics.internal;

/**
 * How the consent reached AppsFlyer: from the consent platform's TCF data, or set by hand.
 */
enum TCFType {
    AUTOMATIC,
    MANUAL
}
