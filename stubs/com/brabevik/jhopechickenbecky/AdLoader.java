/*
 * Both static methods return at once, and the private constructor keeps the class from being
 * instantiated.
 */
package com.brabevik.jhopechickenbecky;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it loads no ad and leaves the ad
 * layout empty.
 */
final class AdLoader
{
    private AdLoader() {}

    static void load(Activity activity, LinearLayout adLayout) {}

    static void resume() {}
}
