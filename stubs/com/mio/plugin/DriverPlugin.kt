// Stand-in for the launcher framework's DriverPlugin, written from its callers in this app:
// the Vulkan drivers to choose from and the selected one.
package com.mio.plugin

/** A Vulkan driver, known by its name. */
data class Driver(val driver: String)

object DriverPlugin {
    val driverList: List<Driver> = listOf(Driver("Turnip"), Driver("System"))

    @Volatile
    private var current: Driver = driverList[0]

    val selected: Driver get() = current

    fun setSelected(driver: Driver) {
        current = driver
    }
}
