/* Stand-in for the WindMill ad SDK's listener of ad-network initialisation. */
package com.windmill.sdk;

public interface WMNetworkInitListener {
    void onNetworkInitBefore(int platId, Object obj);

    void onNetworkInitSuccess(int platId);

    void onNetworkInitFailed(int platId, int errorCode, String errorMessage);
}
