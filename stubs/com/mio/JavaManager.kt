// Stand-in for the launcher framework's JavaManager, written from its callers in this app:
// the app bundles one Java runtime at a fixed path, so there is nothing to discover in init().
package com.mio

object JavaManager {
    fun init() {}
}
