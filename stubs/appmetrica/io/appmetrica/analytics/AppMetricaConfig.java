// Stand-in for the AppMetrica SDK's config (io.appmetrica.analytics:analytics can't be had here).
package io.appmetrica.analytics;

public final class AppMetricaConfig {

    public final String apiKey;
    public final boolean locationTracking;
    public final boolean crashReporting;
    public final boolean nativeCrashReporting;

    private AppMetricaConfig(Builder b) {
        apiKey = b.apiKey;
        locationTracking = b.locationTracking;
        crashReporting = b.crashReporting;
        nativeCrashReporting = b.nativeCrashReporting;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private boolean locationTracking = true;
        private boolean crashReporting = true;
        private boolean nativeCrashReporting = true;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withLocationTracking(boolean enabled) {
            locationTracking = enabled;
            return this;
        }

        public Builder withCrashReporting(boolean enabled) {
            crashReporting = enabled;
            return this;
        }

        public Builder withNativeCrashReporting(boolean enabled) {
            nativeCrashReporting = enabled;
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(this);
        }
    }
}
