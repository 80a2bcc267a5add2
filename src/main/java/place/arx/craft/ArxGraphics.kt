/*
 * Turns a graphics preference string and the device's Vulkan support into a backend and renderer
 * pair, with automatic choices handed to choose.
 */
package place.arx.craft

/**
 * Maps the graphics preference onto a display backend and renderer.
 */
object ArxGraphics {

    data class Choice(val backend: String, val renderer: String)

    /**
     * [vulkanSupported] is `null` when the device's Vulkan support is unknown.
     * [safe] makes the automatic choice fall back to OpenGL.
     */
    fun resolve(preference: String, vulkanSupported: Boolean?, safe: Boolean = false): Choice = when (preference) {
        "opengl" -> choose(false)
        "vulkan" -> Choice("vulkan", "acaf8100-bbaf-4d68-b30d-38bf42fcd640")
        else -> choose(if (safe) false else vulkanSupported)
    }

    /**
     * Only a confirmed true picks the default backend; false or unknown (null) gives opengl.
     */
    fun choose(vulkanSupported: Boolean?): Choice =
        if (vulkanSupported == true) Choice("default", "acaf8100-bbaf-4d68-b30d-38bf42fcd640") else Choice("opengl", "acaf8100-bbaf-4d68-b30d-38bf42fcd640")
}
