// Stand-in for the launcher framework's DisplayUtil, written from its callers in this app:
// the screen size the game is launched with.
package com.mio.util

import android.app.Activity

object DisplayUtil {
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    /** Takes the size from the activity's display metrics. */
    fun refreshDisplayMetrics(activity: Activity) {
        val metrics = activity.resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }
}
