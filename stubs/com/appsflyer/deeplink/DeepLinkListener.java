// Stand-in for the AppsFlyer SDK's DeepLinkListener: not the real SDK; the deep link callback the
// calling code implements.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
