/*
 * Answers whether the device has a network by asking ConnectivityManager, reached through
 * AudioCacheService.appContext, for the active NetworkInfo. No active network gives null, and both
 * checks treat null as false.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the network state from ConnectivityManager, through the application context that
 * AudioCacheService keeps, so that its callers need no Context.
 */
final class NetworkChecker
{
    private NetworkChecker() {}

    private static NetworkInfo getActiveNetworkInfo()
    {
        // AudioCacheService.appContext must be set before either check is called.
        ConnectivityManager connectivityManager = (ConnectivityManager) AudioCacheService.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /** True when a network is connected or connecting. */
    static boolean isAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // Counts a network that is still connecting, so isAvailable can be true while isOnline is
        // false.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when a network is connected. */
    static boolean isOnline()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
