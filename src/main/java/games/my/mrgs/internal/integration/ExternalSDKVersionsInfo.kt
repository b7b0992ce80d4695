/*
 * Collects version strings of third-party SDKs present in the app by reflection, keyed by a short
 * reporting name. A fixed list built in init pairs each name with a class to probe and,
 * optionally, a static method to call; without a method a static field is read instead. AppsFlyer
 * is handled separately through its instance object. Any failure or non-String result leaves that
 * SDK out of the map rather than raising. The shared instance comes from getInstance.
 */
package games.my.mrgs.internal.integration

import games.my.mrgs.internal.MRGSReflection

/**
 * Assesses external SDKs versions
 */
class ExternalSDKVersionsInfo private constructor() {

    private data class ExternalSdk (val sdkName:String,
                                    val sdkClassName:String,
                                    val sdkMethodName: String?)

    private val externalSdkList = ArrayList<ExternalSdk>()

    init {
        externalSdkList.add(ExternalSdk("AppCenter", APPCENTER_SDK_NAME, "getSdkVersion"))
        externalSdkList.add(ExternalSdk("Applovin", APPLOVIN_SDK_NAME, null))
        externalSdkList.add(ExternalSdk("IronSource", IRONSOURCE_SDK_NAME, "getSDKVersion"))
        /**
         * The replacement probes com.my.tracker.MyTracker while the constant keeps the MTracker
         * spelling.
         */
        externalSdkList.add(ExternalSdk("MTracker", MY_TRACKER_SDK_NAME.replace("MT", "MyT"), null))
        externalSdkList.add(ExternalSdk("Firebase", FIREBASE_SDK_NAME, null))
        externalSdkList.add(ExternalSdk("Facebook", FACEBOOK_SDK_NAME, "getSdkVersion"))
    }

    private fun getSDKVersionFromField(className: String): String? {
        // For example, com.google.firebase.BuildConfig is read through VERSION_NAME, while
        // com.applovin.sdk.AppLovinSdk is read through VERSION.
        val versionField = if (className.contains("BuildConfig")) "VERSION_NAME" else "VERSION"
        try {
            val version = MRGSReflection.getStaticField(className, versionField)
            if (version is String) {
                return version
            }
        } catch (e: Exception) {
            // Do nothing
        }

        return null
    }

    private fun getSDKVersionFromMethod(className: String, methodName: String): String? {
        try {
            val version = MRGSReflection.invokeStaticMethodWithResult(className, methodName)
            if (version is String) {
                return version
            }
        } catch (e: Exception) {
            // Do nothing
        }

        return null
    }

    private fun setAppsflyerVersion(sdkVersionsMap: MutableMap<String, String>) {
        if (!MRGSReflection.isClassExists(APPSFLYER_SDK_NAME)) {
            return
        }
        // Unlike the getSdkVersion call below, this call is not wrapped in try/catch.
        val appsFlyer = MRGSReflection.invokeStaticMethodWithResult(APPSFLYER_SDK_NAME, "getInstance")
        appsFlyer?.let {
            try {
                val version = MRGSReflection.invokeDynamicMethod(it, "getSdkVersion")
                if (version is String) {
                    // Only the second space-separated token is reported: a value of "abc 6.3.2"
                    // records "6.3.2", and a value with no space records nothing.
                    val split: List<String> = version.split(" ")
                    if (split.size >= 2) {
                        sdkVersionsMap[APPSFLYER_SDK_NAME_FOR_REPORTING] = split.get(1)
                    }
                }
            } catch (e: Exception) {
                // do not add AppsFlyer version
            }
        }
    }

    /**
     * Returns a Map of integrated SDKs versions
     */
    fun getExternalSdkVersions(): Map<String, String> {
        // AppsFlyer is written first under its own key, which no entry of externalSdkList reuses,
        // so the loop cannot overwrite it.
        val sdkVersionsMap = mutableMapOf<String, String>()

        setAppsflyerVersion(sdkVersionsMap)

        // Checking each SDK one-by-one for it's presence and building version
        for (sdk in externalSdkList) {
            // Classes absent from the app are skipped, so the map holds only SDKs that are present
            // and reported a String version.
            if (!MRGSReflection.isClassExists(sdk.sdkClassName)) continue
            val sdkVersion = if (sdk.sdkMethodName == null) {
                getSDKVersionFromField(sdk.sdkClassName)
            } else {
                getSDKVersionFromMethod(sdk.sdkClassName, sdk.sdkMethodName)
            }
            if (sdkVersion != null) {
                sdkVersionsMap[sdk.sdkName] = sdkVersion
            }
        }

        return sdkVersionsMap
    }

    companion object {
        private const val TAG = "ExternalSDKVersionsInfo"

        private const val APPLOVIN_SDK_NAME = "com.applovin.sdk.AppLovinSdk"
        private const val APPSFLYER_SDK_NAME = "com.appsflyer.AppsFlyerLib"
        private const val APPSFLYER_SDK_NAME_FOR_REPORTING = "AppsFlyer"
        private const val APPCENTER_SDK_NAME = "com.microsoft.appcenter.AppCenter"
        private const val IRONSOURCE_SDK_NAME = "com.ironsource.mediationsdk.utils.IronSourceUtils"
        private const val MY_TRACKER_SDK_NAME = "com.my.tracker.MTracker"
        private const val FIREBASE_SDK_NAME = "com.google.firebase.BuildConfig"
        private const val FACEBOOK_SDK_NAME = "com.facebook.FacebookSdk"

        @Volatile
        private var instance: ExternalSDKVersionsInfo? = null

        @JvmStatic
        fun getInstance(): ExternalSDKVersionsInfo {
            // Double-checked locking on the class object with a volatile field ensures only one
            // instance is ever created, and the SDK list is built once.
            return instance ?: synchronized(ExternalSDKVersionsInfo::class.java) {
                instance ?: ExternalSDKVersionsInfo().also { instance = it }
            }
        }
    }
}
