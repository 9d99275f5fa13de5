package com.garvadex.aghanilait.dev.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad, so the ad layout stays hidden.
 */
public final class AdHelper {
    private static boolean loaded;

    private AdHelper() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        loaded = true;
    }

    public static void reset() {
        loaded = false;
    }
}
