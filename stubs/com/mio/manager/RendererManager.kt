// Stand-in for the launcher framework's RendererManager, written from its callers in this app:
// the renderer is written into each version's setting, so init() has nothing to load here.
package com.mio.manager

import android.content.Context

object RendererManager {
    fun init(context: Context) {}
}
