package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.Activity;

/**
 * Stand-in for the ad service's configuration: no ad network is configured in this build ("none"),
 * so there is never a configuration.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public static AdConfig get(Activity activity) {
        return null;
    }
}
