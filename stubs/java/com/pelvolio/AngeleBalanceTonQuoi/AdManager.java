package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: with no ad network there is no banner, so its container is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void setupBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * No ad state to reset.
     */
    public static void reset() {
    }
}
