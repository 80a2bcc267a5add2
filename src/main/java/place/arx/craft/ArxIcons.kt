/*
 * Turns minecraft item textures from the game jar into 64-pixel PNG icons cached in the app cache
 * directory; forItem tries the paths from candidates in order and reuses a cached file when one
 * exists.
 */
package place.arx.craft

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.zip.ZipFile

object ArxIcons {
    private const val SIZE = 64

    // texture paths inside the game jar to try, in order
    fun candidates(itemId: String): List<String> {
        // Only minecraft: ids made of lowercase letters, digits and underscores get candidates, so
        // minecraft:oak_log tries item/oak_log.png first and then the block variants.
        if (!itemId.startsWith("minecraft:")) return emptyList()
        val path = itemId.substringAfter(':')
        if (!path.matches(Regex("[a-z0-9_]+"))) return emptyList()
        return listOf(
            "assets/minecraft/textures/item/$path.png",
            "assets/minecraft/textures/block/$path.png",
            "assets/minecraft/textures/block/${path}_side.png",
            "assets/minecraft/textures/block/${path}_top.png",
            "assets/minecraft/textures/block/${path}_front.png"
        )
    }

    /**
     * The lock is on the whole object, so calls run one at a time and two requests for the same
     * item cannot both decode and write its file.
     */
    @Synchronized
    fun forItem(context: Context, itemId: String): File? {
        if (candidates(itemId).isEmpty()) return null
        val name = itemId.substringAfter(':')
        val out = File(context.cacheDir, "icons/$name.png")
        if (out.exists()) return out

        val jar = runCatching { ArxEngine.gameJar() }.getOrNull()
        if (jar == null || !jar.isFile) return null

        return runCatching {
            ZipFile(jar).use { zip ->
                val entry = candidates(itemId).firstNotNullOfOrNull { zip.getEntry(it) }
                    ?: return null
                val bitmap = zip.getInputStream(entry).use { BitmapFactory.decodeStream(it) }
                    ?: return null

                // tall textures keep only their top square
                val square = if (bitmap.height > bitmap.width)
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.width)
                else bitmap
                // Passing false turns filtering off, which keeps pixel edges sharp.
                val scaled = Bitmap.createScaledBitmap(square, SIZE, SIZE, false)

                out.parentFile?.mkdirs()
                out.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
                out
            }
        }.getOrNull()
    }
}
