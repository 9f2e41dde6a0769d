/*
 * Checks cropImage and addImageWatermark end to end. Each test draws small PNGs with known colours
 * into the cache directory, sends the call through an ExampleHost, and decodes the written file to
 * compare its size and chosen pixels. PNG is lossless, so colours can be compared exactly.
 */
package app.plugin.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** cropImage and addImageWatermark, sent through the plug-in as the example host attaches it. */
@RunWith(RobolectricTestRunner::class)
class ImageTasksTest {
    private val host = ExampleHost()

    private fun path(name: String) = File(host.application.cacheDir, name).path

    /**
     * The pixel array is laid out row by row: index i is at x = i % width and y = i / width.
     */
    private fun image(name: String, width: Int, height: Int, color: (Int, Int) -> Int) = path(name).also { path ->
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { color(it % width, it / width) }, width, height,
                Bitmap.Config.ARGB_8888)
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** 40 x 20: red, green above; blue, white below. */
    private fun quarters(name: String) = image(name, 40, 20) { x, y ->
        listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)[(if (x < 20) 0 else 1) + (if (y < 10) 0 else 2)]
    }

    private fun assertPixels(path: String, width: Int, height: Int, vararg pixels: Triple<Int, Int, Int>) {
        val bitmap = BitmapFactory.decodeFile(path)
        assertEquals("$width x $height", "${bitmap.width} x ${bitmap.height}")
        // Comparing hex strings makes a mismatch show the full ARGB value.
        for ((x, y, color) in pixels) assertEquals("pixel $x, $y", Integer.toHexString(color), Integer.toHexString(bitmap.getPixel(x, y)))
    }

    private fun crop(source: String, left: Double, top: Double, right: Double, bottom: Double) = host.send("cropImage",
            mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom, "sourcePath" to source,
                    "targetPath" to path("crop.png"))).toString()

    @Test
    fun cropImageWritesThePieceAsked() {
        // The rectangle 10, 5, 30, 15 is centred on the point where the quarters meet, so the 20 x
        // 10 piece keeps one quarter in each corner.
        assertEquals("success: ${path("crop.png")}", crop(quarters("a.png"), 10.0, 5.0, 30.0, 15.0))
        assertPixels(path("crop.png"), 20, 10, Triple(0, 0, Color.RED), Triple(19, 0, Color.GREEN),
                Triple(0, 9, Color.BLUE), Triple(19, 9, Color.WHITE))
    }

    @Test
    fun cropImageCutsWhatTheUserSawOfARotatedImage() {
        val source = quarters("a.png")
        // Orientation 6 makes the stored image show turned 90 degrees clockwise.
        ExifInterface(source).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Shown turned a quarter to the right, 20 x 40: blue, red above; white, green below.
        crop(source, 0.0, 10.0, 20.0, 30.0)
        assertPixels(path("crop.png"), 20, 20, Triple(2, 2, Color.BLUE), Triple(17, 2, Color.RED),
                Triple(2, 17, Color.WHITE), Triple(17, 17, Color.GREEN))
        // The rectangle to turn along is optional.
        val full = RectF(0f, 0f, 40f, 20f).also { RectTransform.rotate(90, it, null) }
        assertEquals(RectF(0f, 0f, 20f, 40f), full)
    }

    @Test
    fun cropImageRepliesAnErrorForAMissingSource() {
        // A file that does not exist fails to decode, which gives the decode_image_failed message.
        assertEquals("error: Exception: Could not decode the image", crop(path("none.png"), 0.0, 0.0, 1.0, 1.0))
    }

    /**
     * The source is 100 x 50 black and the watermark 10 x 5 red; ratio 0.2 and offset 5 make the
     * stamp 20 x 10.
     */
    private fun watermark(position: String, target: String = path("out.png")) = host.send("addImageWatermark",
            mapOf("srcPath" to image("src.png", 100, 50) { _, _ -> Color.BLACK },
                    "watermarkPath" to image("mark.png", 10, 5) { _, _ -> Color.RED },
                    "ratio" to 0.2, "location" to position, "offset" to 5, "targetPath" to target)).toString()

    @Test
    fun addImageWatermarkDrawsTheScaledWatermark() {
        // Each edge of the stamp is checked both inside and just outside: columns 74 and 95 and
        // rows 34 and 45 must stay black.
        assertEquals("success: 0", watermark("bottomRight"))
        // 20 x 10 at 75, 35.
        assertPixels(path("out.png"), 100, 50, Triple(75, 35, Color.RED), Triple(94, 44, Color.RED),
                Triple(74, 44, Color.BLACK), Triple(95, 44, Color.BLACK), Triple(94, 34, Color.BLACK), Triple(94, 45, Color.BLACK))
        watermark("bottomRight", path("out.jpg"))
        // A JPEG file starts with the bytes FF D8, so this shows the .jpg target was written as
        // JPEG.
        assertEquals(0xFFD8, File(path("out.jpg")).inputStream().use { it.read() shl 8 or it.read() })
    }

    @Test
    fun addImageWatermarkPlacesEachPosition() {
        // The expected corners follow the same arithmetic, for example topRight at 100 - 20 - 5 =
        // 75 and center at (100 - 20) / 2 = 40.
        for ((position, corner) in mapOf("topLeft" to (5 to 5), "topRight" to (75 to 5), "bottomLeft" to (5 to 35),
                "center" to (40 to 20))) {
            watermark(position)
            val (x, y) = corner
            assertPixels(path("out.png"), 100, 50, Triple(x, y, Color.RED), Triple(x + 19, y + 9, Color.RED),
                    Triple(x - 1, y, Color.BLACK), Triple(x + 20, y + 10, Color.BLACK))
        }
    }

    @Test
    fun addImageWatermarkRepliesAnErrorForAnUnknownPosition() {
        assertEquals("error: IllegalArgumentException: Unknown watermark position: middle", watermark("middle"))
    }
}
