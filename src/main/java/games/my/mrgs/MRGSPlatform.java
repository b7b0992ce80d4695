package games.my.mrgs;

/**
 * The store the app is built for; it chooses billing, advertising-id and vendor-id clients.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    FACEBOOK_CLOUD,
    HUAWEI,
    SAMSUNG,
    ONESTORE
}
