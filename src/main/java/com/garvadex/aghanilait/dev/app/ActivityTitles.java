/*
 * Looks up a screen's title by its index in activity_000_classes, building a string resource name
 * from that class entry and falling back to app_name.
 */
package com.garvadex.aghanilait.dev.app;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the app's activity at that index of activity_000_classes; -1 gives the app's
     * name.
     */
    public static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            // An entry "Foo" looks for a string named "Foo_activity_title"; when no such resource
            // exists, getIdentifier returns 0 and the app name is used.
            int resId = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
