/*
 * Stamps one image onto another. execute decodes both files and sizes the watermark from the
 * source's width, keeping the watermark's own aspect ratio. It works out the top-left corner from
 * position and offset and draws the watermark scaled onto a mutable copy of the source. It then
 * writes PNG or JPEG depending on the target's extension; failures come back as a WatermarkResult.
 */
package app.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import app.plugin.res.R
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * Draws a watermark image on a copy of the source and writes it to the target. The watermark is
 * scaled to ratio times the source's width and placed at position, offset pixels in from the
 * edges it sits against.
 */
class WatermarkTask(
        context: Context,
        private val srcUri: Uri,
        private val watermarkUri: Uri,
        private val ratio: Float,
        private val position: String,
        private val offset: Int,
        private val targetUri: Uri) {
    private val contextRef = AtomicReference<Context>()
    init {
        contextRef.set(context)
    }

    /**
     * error is set exactly when success is false.
     */
    class WatermarkResult {
        val success: Boolean
        val error: Exception?
        constructor(error: Exception) {
            this.success = false
            this.error = error
        }

        constructor() {
            this.success = true
            this.error = null
        }
    }

    fun execute(): WatermarkResult? {
        try {
            val context = contextRef.get() ?: return null
            val source = BitmapFactory.decodeFile(srcUri.path!!)
            val watermark = BitmapFactory.decodeFile(watermarkUri.path!!)
            if (source == null || watermark == null) {
                return WatermarkResult(Exception(context.getString(R.string.decode_image_failed)))
            }
            val width = ratio * source.width
            // Height follows the watermark's aspect: a 100 x 50 source, a 10 x 5 watermark and
            // ratio 0.2 give a 20 x 10 stamp.
            val height = width * watermark.height / watermark.width
            // With that example and offset 5, bottomRight puts the corner at 100 - 20 - 5 = 75 and
            // 50 - 10 - 5 = 35, and center puts it at 40, 20. An unknown position throws here, so
            // the else below only serves center.
            val left = when (position) {
                "topLeft", "bottomLeft" -> offset.toFloat()
                "topRight", "bottomRight" -> source.width - width - offset
                "center" -> (source.width - width) / 2
                else -> throw IllegalArgumentException("Unknown watermark position: $position")
            }
            val top = when (position) {
                "topLeft", "topRight" -> offset.toFloat()
                "bottomLeft", "bottomRight" -> source.height - height - offset
                else -> (source.height - height) / 2
            }
            // Decoded bitmaps are immutable and Canvas needs a mutable one, so the drawing goes
            // onto a copy.
            val output = source.copy(Bitmap.Config.ARGB_8888, true)
            Canvas(output).drawBitmap(watermark, null, RectF(left, top, left + width, top + height),
                    Paint(Paint.FILTER_BITMAP_FLAG))
            val targetPath = targetUri.path!!
            // Only a lowercase .png ending gives PNG; any other target is written as JPEG at
            // quality 100.
            val format = if (targetPath.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            FileOutputStream(targetPath).use { output.compress(format, 100, it) }
            return WatermarkResult()
        } catch (e: Exception) {
            e.printStackTrace()
            return WatermarkResult(e)
        }
    }
}
