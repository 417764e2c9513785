package com.brabevik.jhopechickenbecky;

/** TODO cache issue: first form */
final class NetworkChecker
{
    private NetworkChecker() {}

    static boolean isAvailable() { return true; }

    static boolean isOnline() { return true; }
}
