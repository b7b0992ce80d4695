// Stand-in for the consent platform's ConsentDebugSettings (com.google.android.ump), which no
// registry here serves: not the real SDK. It keeps the debug geography and test device ids it is
// given; this device is a test device when the hash of its Android id is among them.
package com.google.android.ump;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The builder keeps the geography and hashed ids it is given; build marks a test device when the
 * MD5 of the device's Android id, as 32 uppercase hex digits, matches one ignoring case; a missing
 * Android id or MD5 gives no match.
 */
public class ConsentDebugSettings {
    private final int debugGeography;
    private final boolean testDevice;

    private ConsentDebugSettings(int debugGeography, boolean testDevice) {
        this.debugGeography = debugGeography;
        this.testDevice = testDevice;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        private final Context context;
        private final List<String> testDeviceHashedIds = new ArrayList<>();
        private int debugGeography;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            String deviceHash = hashedDeviceId(context);
            boolean testDevice = false;
            for (String id : testDeviceHashedIds) {
                if (deviceHash != null && deviceHash.equalsIgnoreCase(id)) {
                    testDevice = true;
                    break;
                }
            }
            return new ConsentDebugSettings(debugGeography, testDevice);
        }

        private static String hashedDeviceId(Context context) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                return null;
            }
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
                return String.format(Locale.US, "%032X", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
    }
}
