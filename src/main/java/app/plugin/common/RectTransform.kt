/*
 * Rotates the full rectangle and an optional inner one in place, then shifts both so the full one
 * starts at the origin.
 */
package app.plugin.common

import android.graphics.Matrix
import android.graphics.RectF

object RectTransform {
    // 矩形区域旋转
    @JvmStatic
    fun rotate(degrees: Int, fullRect: RectF, rect: RectF?) {
        val matrix = Matrix()

        // 绕坐标原点旋转
        matrix.setRotate(-degrees.toFloat())
        matrix.mapRect(fullRect)
        if (rect != null) matrix.mapRect(rect)

        // 再把图像移动到绘图区域的原点
        matrix.reset()
        // The shift uses fullRect's corner, keeping rect's offset within it.
        matrix.setTranslate(-fullRect.left, -fullRect.top)
        matrix.mapRect(fullRect)
        if (rect != null) matrix.mapRect(rect)
    }
}
