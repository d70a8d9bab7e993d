/* Stand-in for ByteDance's ad SDK (an ad service, not rebuilt): never started here, so never ready. */
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    public static boolean isSdkReady() {
        return false;
    }
}
