/*
 * Ad hooks whose bodies are empty: loadAdInto leaves the given layout as it is, and resumeAds has
 * no effect. Calls in any order change nothing.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is loaded, so the ad layout
 * stays empty.
 */
final class SplashHelper {
    private SplashHelper() {
    }

    static void loadAdInto(Activity activity, LinearLayout adLayout) {
    }

    static void resumeAds() {
    }
}
