// Stand-in for the launcher framework's VulkanCheckManager, written from its callers in this app:
// NEED_CHECK until check() ran, then the device's answer: SUPPORTED when the package manager
// reports FEATURE_VULKAN_HARDWARE_LEVEL, else UNSUPPORTED.
package com.mio.device

import android.content.pm.PackageManager
import com.mio.plugin.Driver
import com.renlalin.fclauncher.utils.FCLPath

object VulkanCheckManager {
    @Volatile
    private var supported: Boolean? = null

    /** The game version and driver don't change the answer here. */
    fun ensureSupported(version: String, vulkanDriver: Boolean, driver: Driver): VulkanEnsureResult =
        when (supported) {
            null -> VulkanEnsureResult.NEED_CHECK
            true -> VulkanEnsureResult.SUPPORTED
            false -> VulkanEnsureResult.UNSUPPORTED
        }

    fun check(vulkanDriver: Boolean, driver: Driver) {
        supported = FCLPath.CONTEXT.packageManager
            .hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL)
    }
}
