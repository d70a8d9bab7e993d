/*
 * Stand-in for the WindMill ad SDK (an ad service, not rebuilt): it initialises the ad networks it is
 * asked to, each through the registered listener: before, with the network's configuration, then
 * success, or failure for a network that has no configuration. No ad is loaded.
 */
package com.windmill.sdk;

public final class WindMillAd {
    private static final WindMillAd INSTANCE = new WindMillAd();

    private WMNetworkInitListener networkInitListener;

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    public void setNetworkInitListener(WMNetworkInitListener listener) {
        networkInitListener = listener;
    }

    public void initNetwork(int platId, Object config) {
        WMNetworkInitListener listener = networkInitListener;
        if (listener == null) {
            return;
        }
        listener.onNetworkInitBefore(platId, config);
        if (config == null) {
            listener.onNetworkInitFailed(platId, -1, "no configuration for network " + platId);
        } else {
            listener.onNetworkInitSuccess(platId);
        }
    }
}
