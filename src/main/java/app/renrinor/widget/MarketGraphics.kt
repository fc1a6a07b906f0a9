/*
 * Produces square bitmaps for round coin icons. One crops a given image into a circle, and the
 * other paints a letter on a coloured disc when no image is available.
 */
package app.renrinor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import androidx.annotation.ColorInt

fun circleCrop(src: Bitmap, sizePx: Int): Bitmap {
    // Uses the source as it is when it already has the target size, which avoids a scaled copy.
    val scaled = if (src.width == sizePx && src.height == sizePx) {
        src
    } else {
        Bitmap.createScaledBitmap(src, sizePx, sizePx, true)
    }
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val r = sizePx / 2f
    Canvas(out).drawCircle(
        r, r, r,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The clamped shader paints image pixels only inside the circle and leaves the corners
            // transparent.
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        },
    )
    return out
}

/** Grey disc with the coin's first letter — fallback icon for the bitmap layers. */
fun letterChip(
    context: Context,
    code: String,
    sizePx: Int,
    @ColorInt bgColor: Int = 0xFFE9ECF2.toInt(),
    @ColorInt fgColor: Int = 0xFF6B7280.toInt(),
): Bitmap {
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val r = sizePx / 2f
    canvas.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor })
    val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fgColor
        textAlign = Paint.Align.CENTER
        typeface = Fonts.regular(context)
        textSize = sizePx * 0.42f
    }
    val fm = letter.fontMetrics
    // Shifting the baseline by half of ascent plus descent centres the glyph; an empty code draws
    // no letter.
    canvas.drawText(code.take(1).uppercase(), r, r - (fm.ascent + fm.descent) / 2f, letter)
    return out
}
