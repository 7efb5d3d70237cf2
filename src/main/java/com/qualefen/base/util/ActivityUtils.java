package com.qualefen.base.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's declared activities.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Class names of the activities in the app's manifest; an empty list when they cannot be read.
     */
    public static List<String> getActivityList(Context context) {
        List<String> list = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    list.add(activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("OrionBase", "Failed to read the activity list", e);
        }
        return list;
    }
}
