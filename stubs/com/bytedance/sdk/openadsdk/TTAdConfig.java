/* Stand-in for ByteDance's ad SDK configuration (an ad service, not rebuilt): only the mediation switch. */
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private final boolean useMediation;

    private TTAdConfig(boolean useMediation) {
        this.useMediation = useMediation;
    }

    public boolean isUseMediation() {
        return useMediation;
    }

    public static class Builder {
        private boolean useMediation;

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(useMediation);
        }
    }
}
