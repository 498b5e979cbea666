/*
 * Immutable settings handed to the SDK's init, built through the nested Builder. build copies the
 * builder's current values, so later builder calls do not change a config already built. The
 * defaults are an empty app id, test environment off, personalization on and no server URL.
 */
package com.tencent.klevin;

/**
 * What the app gives the SDK at init. The server URL, when set, takes the place of the built-in hosts.
 */
public class KlevinConfig {
    private final String appId;
    private final boolean testEnv;
    private final boolean personalizeEnabled;
    /**
     * Null unless serverUrl was called on the builder.
     */
    private final String serverUrl;

    private KlevinConfig(Builder builder) {
        this.appId = builder.appId;
        this.testEnv = builder.testEnv;
        this.personalizeEnabled = builder.personalizeEnabled;
        this.serverUrl = builder.serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    public boolean isPersonalizeEnabled() {
        return personalizeEnabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public static class Builder {
        private String appId = "";
        private boolean testEnv;
        private boolean personalizeEnabled = true;
        private String serverUrl;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder testEnv(boolean testEnv) {
            this.testEnv = testEnv;
            return this;
        }

        public Builder personalizeEnabled(boolean personalizeEnabled) {
            this.personalizeEnabled = personalizeEnabled;
            return this;
        }

        /** Base URL ending in '/', for example http://127.0.0.1:8080/ */
        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * Each call returns a new config, so one builder can produce several.
         */
        public KlevinConfig build() {
            return new KlevinConfig(this);
        }
    }
}
