// Stand-in for the launcher framework's VulkanEnsureResult, written from its callers in this app.
package com.mio.device

enum class VulkanEnsureResult { SUPPORTED, UNSUPPORTED, NEED_CHECK }
