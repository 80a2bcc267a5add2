// Stand-in for the launcher framework's MemoryUtils, written from its callers in this app:
// the device's total memory in MB, as ActivityManager reports it.
package com.renlalin.fclcore.util.platform;

import android.app.ActivityManager;
import android.content.Context;

public final class MemoryUtils {
    private MemoryUtils() {}

    public static int getTotalDeviceMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return (int) (info.totalMem / (1024 * 1024));
    }
}
