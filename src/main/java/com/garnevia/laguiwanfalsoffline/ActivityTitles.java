package com.garnevia.laguiwanfalsoffline;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's activities, by their index in activity_000_classes. Each title is the string
 * named after the class ("<class>_activity_title"); an unknown index gives the app name.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    public static String getTitle(Context context, int activityIndex) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classNames.length)) {
            int id = res.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return res.getString(R.string.app_name);
    }
}
