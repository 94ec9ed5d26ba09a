/*
 * Fixes the order of every activity's setup in onCreate. After the framework's own onCreate,
 * subclasses supply the layout, the title and the ad choice through the abstract hooks, and ads
 * are refreshed only when the subclass asks for them.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content layout and the title, and shows ads when the
 * activity asks for them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether ads were looked up, and whether they are shown.
     */
    public static class AdsState {
        public boolean checked;
        public boolean showAds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the title and ads, so a refreshAds override can find its
        // banner views already in the layout.
        setContentLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    /**
     * Class names of the app's activities, relative to the package.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    /**
     * Nothing to refresh here; subclasses set up their banners.
     */
    public void refreshAds() {
    }

    /**
     * Falls back to the framework's menu handling. The inflater is not used here, so an override
     * decides whether a menu is inflated at all.
     */
    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with -1 for a colour that stays as it is.
     */
    protected void onThemeChanged(int backgroundColor, int themeColor) {
    }
}
