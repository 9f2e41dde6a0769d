/*
 * Crops an image file in the coordinates the user saw it in. execute decodes the stored bitmap and
 * reads its EXIF turn, then maps the asked rectangle into stored pixels with RectTransform.rotate.
 * It cuts that piece while turning it by the same angle and compresses it to the target. Every
 * outcome comes back as a CropResult.
 */
package app.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import app.plugin.res.R
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * Cuts a rectangle out of an image and writes it to the target. The rectangle is in pixels of the
 * image as it is shown, that is after its EXIF orientation is applied, and the piece is written
 * upright.
 */
class CropTask(
        context: Context,
        private val sourceUri: Uri,
        private val rect: RectF,
        private val targetUri: Uri,
        private val format: Bitmap.CompressFormat,
        private val quality: Int) {
    private val contextRef = AtomicReference<Context>()
    init {
        contextRef.set(context)
    }

    /**
     * Exactly one of error and outputPath is set.
     */
    class CropResult {
        val error: Exception?
        val outputPath: String?
        constructor(error: Exception) {
            this.error = error
            this.outputPath = null
        }

        constructor(outputPath: String) {
            this.outputPath = outputPath
            this.error = null
        }
    }

    /**
     * Gives the clockwise turn the EXIF tag asks for; a missing tag, normal orientation or any
     * mirrored orientation gives 0.
     */
    private fun rotationDegrees(path: String): Int {
        return when (ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    fun execute(): CropResult? {
        try {
            val context = contextRef.get() ?: return null
            val sourcePath = sourceUri.path!!
            val bitmap = BitmapFactory.decodeFile(sourcePath)
                    ?: return CropResult(Exception(context.getString(R.string.decode_image_failed)))
            val degrees = rotationDegrees(sourcePath)
            // The shown image is the stored one turned by degrees, so a quarter turn swaps its sides.
            val shown = if (degrees % 180 == 0) RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    else RectF(0f, 0f, bitmap.height.toFloat(), bitmap.width.toFloat())
            val stored = RectF(rect)
            // Maps the asked rectangle into stored pixels: with a quarter turn on a 40 x 20
            // bitmap, shown is 20 x 40, and the shown rectangle 0, 10, 20, 30 becomes 10, 0, 30,
            // 20.
            RectTransform.rotate(degrees, shown, stored)
            val piece = Rect()
            // Each edge is rounded on its own, so edges of 10.4 and 29.6 give 10 and 30, a piece
            // 20 pixels wide.
            stored.round(piece)
            val matrix = Matrix()
            // Turning the cut piece by the same angle writes it upright, as it was shown.
            matrix.setRotate(degrees.toFloat())
            // This throws for a rectangle that reaches outside the image.
            val cropped = Bitmap.createBitmap(bitmap, piece.left, piece.top, piece.width(), piece.height(), matrix, true)
            val targetPath = targetUri.path!!
            FileOutputStream(targetPath).use { cropped.compress(format, quality, it) }
            return CropResult(targetPath)
        } catch (e: Exception) {
            // Any throw, including a null path or an unwritable target, becomes a CropResult
            // carrying the exception.
            e.printStackTrace()
            return CropResult(e)
        }
    }
}
