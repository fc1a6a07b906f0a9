/*
 * Draws market rows onto two bitmaps of the same size. Logos, dividers and change percentages go
 * on the background layer, and codes and prices go on the text layer. Each row gets an equal share
 * of the padded height, and every size is derived from that share and clamped to dp bounds. In
 * right-to-left languages the chip moves to the other side and the text alignments swap.
 */
package app.renrinor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

/** Renders the market-list widget as two bitmap layers (text and background), RTL aware. */
object ListCard {
    fun render(
        context: Context,
        rows: List<MarketRow>,
        widthPx: Int,
        heightPx: Int,
        lang: WidgetLang = WidgetLang.FA,
    ): CardLayers {
        val density = context.resources.displayMetrics.density
        fun px(dp: Float) = dp * density
        val pad = px(20f)
        val text = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val textCanvas = Canvas(text)
        val bg = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val bgCanvas = Canvas(bg)

        // With no rows the divisor is clamped to 1, so the loop draws nothing and two blank layers
        // are returned.
        val rowH = (heightPx - pad * 2) / rows.size.coerceAtLeast(1)
        val nameSize = (rowH * 0.34f).coerceIn(px(15f), px(34f))
        val chip = (rowH * 0.34f).coerceIn(px(20f), px(42f)).toInt()
        val slot = (rowH * 0.40f).coerceIn(px(22f), px(48f))
        // Drops the chip to the bottom of its slot; e.g. rowH 100px at density 1 gives chip 34 and
        // slot 40, so chipTop is 6.
        val chipTop = (slot - chip).coerceAtLeast(0f)
        val pctSize = (nameSize * 0.52f).coerceAtLeast(px(11f))
        val gap = (chip * 0.10f).coerceIn(px(2f), px(5f))

        val rtl = lang.rtl
        // The alignment sets which end of the text sits at the anchor, so in RTL the code hangs
        // left from nameEdge and the price grows right from numEdge.
        val leftAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val rightAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        // Chip x: right side on RTL, left on LTR.
        val chipX = if (rtl) widthPx - pad.toInt() - chip else pad.toInt()
        val nameEdge = if (rtl) widthPx - pad else pad        // right edge on RTL, left on LTR
        val numEdge = if (rtl) pad else widthPx - pad         // left edge on RTL, right on LTR

        val name = textPaint(context, Color.WHITE, nameSize, true, leftAlign).apply { letterSpacing = -0.02f }
        val price = textPaint(context, Color.WHITE, nameSize, true, rightAlign).apply { letterSpacing = -0.02f }
        val divider = Paint().apply { color = 0x22808080; strokeWidth = px(1f) }

        price.textSize = nameSize
        val numAscent = -price.fontMetrics.ascent
        val numLine = price.fontMetrics.let { -it.ascent + it.descent }
        // Height of the icon, the gap and one price line, used to centre that stack in its row.
        val block = chip + gap + numLine

        rows.forEachIndexed { i, row ->
            val rowTop = pad + rowH * i
            if (i > 0) {
                bgCanvas.drawLine(pad, rowTop, widthPx - pad, rowTop, divider)
            }
            // Centres the stack plus the chipTop shift, but clamps it so it never runs past the
            // row bottom.
            val chipY = (rowTop + (rowH - block) / 2f + chipTop).coerceAtMost(rowTop + rowH - block)
            // The baseline sits one ascent below the chip and gap, so code and price draw beneath
            // the icon.
            val numBase = chipY + chip + gap + numAscent

            val chipBmp = IconCache.loadLogo(context, row.iconUrl)?.let { circleCrop(it, chip) }
                ?: letterChip(context, row.code, chip, 0xFFE9ECF2.toInt(), 0xFF9AA1AC.toInt())
            bgCanvas.drawBitmap(
                chipBmp, null,
                Rect(chipX, chipY.toInt(), chipX + chip, chipY.toInt() + chip),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )

            name.textSize = nameSize
            textCanvas.drawText(row.code, nameEdge, numBase, name)
            val nameW = name.measureText(row.code)

            row.changeText?.let { change ->
                val up = (row.change ?: 0.0) >= 0
                val pct = textPaint(context, if (up) RISE else FALL, pctSize, true, rightAlign)
                val arrow = if (up) "\u2191" else "\u2193"
                // Centres the percentage on the chip's midline.
                val textBase = chipY + chip / 2f - (pct.fontMetrics.let { it.ascent + it.descent } / 2f)
                bgCanvas.drawText("$arrow$change", numEdge, textBase, pct)
            }

            // Resets the size because fitPrice shrinks this shared paint on earlier rows.
            price.textSize = nameSize
            // Width left after padding, the code's width and a 12dp gap.
            val budget = widthPx - pad * 2 - nameW - px(12f)
            fitPrice(price, row.priceText, budget)
            textCanvas.drawText(row.priceText, numEdge, numBase, price)
        }
        return CardLayers(text, bg)
    }

    private fun fitPrice(paint: Paint, text: String, maxW: Float) {
        // Steps down 1px at a time and stops at 12px even if the text still does not fit.
        while (paint.textSize > 12f && paint.measureText(text) > maxW) paint.textSize -= 1f
    }

    private fun textPaint(context: Context, color: Int, sizePx: Float, bold: Boolean, align: Paint.Align): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = sizePx
            textAlign = align
            typeface = if (bold) Fonts.bold(context) else Fonts.regular(context)
        }

    private const val RISE = 0xFF15B374.toInt()
    private const val FALL = 0xFFF6465D.toInt()
}
