/*
 * Looks up an activity's title string by building a resource name from the class name at the given
 * index in activity_000_classes, and falls back to the app's label when the index is out of range
 * or no such string exists.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The string "<class>_activity_title" of the activity at that index; the app's label when the
     * index or the string is missing.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when there is no string of that name. For example, the class
            // "Home" needs a string named Home_activity_title.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
