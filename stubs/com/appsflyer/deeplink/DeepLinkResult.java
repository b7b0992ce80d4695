// Stand-in for the AppsFlyer SDK's DeepLinkResult: not the real SDK. The calling code only keeps
// and passes on this value, so it carries nothing.
package com.appsflyer.deeplink;

public final class DeepLinkResult {
}
