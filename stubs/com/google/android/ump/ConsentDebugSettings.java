// Stand-in for the consent SDK's debug settings, which no registry here serves.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    final int debugGeography;
    final String testDeviceHashedId;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        testDeviceHashedId = builder.testDeviceHashedId;
    }

    @Override
    public String toString() {
        return "{geography=" + debugGeography + ", testDevice=" + testDeviceHashedId + "}";
    }

    public static class Builder {
        private int debugGeography;
        private String testDeviceHashedId;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            this.testDeviceHashedId = hashedId;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }

    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }
}
