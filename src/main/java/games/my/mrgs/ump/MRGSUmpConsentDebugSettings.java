package games.my.mrgs.ump;

import android.content.Context;

import games.my.mrgs.ump.internal.ConsentDebugSettingsBuilder;

/**
 * Debug settings for consent. Instances are obtained through newBuilder.
 */
public abstract class MRGSUmpConsentDebugSettings {

    public abstract int getDebugGeography();

    /**
     * Check if device is registered for test mode.
     */
    public abstract boolean isTestDevice();

    /**
     * Each call returns a new builder bound to the given context.
     */
    public static Builder newBuilder(Context context) {
        return new ConsentDebugSettingsBuilder(context);
    }

    public abstract static class Builder {

        public abstract Builder setDebugGeography(int debugGeography);

        /**
         * Adds a device id to the list of devices which have been
         * configured for test mode.
         *
         * @param hashedId hashed id of the device.
         */
        public abstract Builder addTestDeviceHashedId(String hashedId);

        public abstract MRGSUmpConsentDebugSettings build();
    }
}
