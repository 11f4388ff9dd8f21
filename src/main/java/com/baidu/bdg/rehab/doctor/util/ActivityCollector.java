/*
 * Static registry of activities that finishAll closes together. addActivity ignores duplicates and
 * removeActivity drops one entry. finishAll empties the registry, then finishes each activity that
 * is still running.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities of one flow (camera, OCR, record form, patient chooser) so that they can
 * all be closed at once when the flow ends.
 */
public class ActivityCollector {

    /**
     * Holds strong references to each activity until removeActivity or finishAll runs.
     */
    private static List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        // contains uses equals, so registering the same activity twice keeps one entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered activity and empties the list.
     */
    public static void finishAll() {
        // A copy, because finishing may call removeActivity while we loop.
        List<Activity> list = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : list) {
            // Activities already finishing are skipped, so finish is not called on them again.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
