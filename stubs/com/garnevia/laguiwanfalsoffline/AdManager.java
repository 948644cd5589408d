package com.garnevia.laguiwanfalsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad. The screen keeps
 * its calls, so the ad bar stays an empty layout.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would fill the ad bar of the activity; the stand-in leaves it empty. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would let the next screen load a fresh ad; the stand-in has none to reset. */
    public static void reset() {
    }
}
