/*
 * Keeps one process-wide static list of BaseActivity instances. BaseActivity.onCreate adds each
 * new instance, and the contains checks keep the list free of duplicates.
 */
package com.brinelio.pk.arduinobluetooth;

import java.util.ArrayList;
import java.util.List;

public class SmartSensorActivityManager {
    public static List<BaseActivity> list = new ArrayList<BaseActivity>();

    public static List<BaseActivity> getActivitys() {
        return list;
    }

    public static void addActivity(BaseActivity activity) {
        if (!list.contains(activity)) {
            list.add(activity);
        }
    }

    public static void removeActivity(BaseActivity activity) {
        if (list.contains(activity)) {
            list.remove(activity);
        }
    }
}
