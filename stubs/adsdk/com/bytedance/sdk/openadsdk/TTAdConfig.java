/* Stand-in for the ad SDK's configuration (see TTAdSdk): init needs one; its values are not used. */
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {

    /** The stand-in serves placeholders for any app, without mediation or debug output. */
    public static final class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
