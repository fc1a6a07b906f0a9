/*
 * render returns a CardLayers pair. The logo, code and change line go onto the content bitmap in
 * fixed colours, while the price and name are drawn in white on the ink bitmap. Each text gets its
 * own Paint from paint, which fetches the bold or regular bundled face on every call. The logo is
 * drawn only when IconCache already holds it; otherwise letterChip is drawn from row.code in its
 * place.
 */
package app.renrinor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils
import java.util.Locale

/**
 * The hero widget's square one-coin card, drawn like ChartCard's header without the chart:
 * logo and symbol on top, the change line under the symbol, name and price at the bottom.
 * Sizes scale with [sizePx] (a 160-unit card); RTL languages mirror the sides.
 */
object HeroCard {
    private const val RISE = 0xFF15B374.toInt()
    private const val FALL = 0xFFF6465D.toInt()
    private const val MUTED = 0xFF9AA1AC.toInt()

    fun render(context: Context, row: MarketRow, sizePx: Int, lang: WidgetLang = WidgetLang.FA): CardLayers {
        // u is pixels per card unit. For example, sizePx 320 gives u = 2, so pad is 32 px and the
        // icon is 80 px.
        val u = sizePx / 160f
        val ink = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val content = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val ic = Canvas(ink)
        val cc = Canvas(content)
        val pad = 16 * u
        val right = sizePx - pad
        val rtl = lang.rtl
        val start = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val end = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        val startX = if (rtl) right else pad
        val endX = if (rtl) pad else right
        val script = lang.scriptTypeface(context)

        val icon = (40 * u).toInt()
        // In RTL the logo's left edge is right minus icon, which puts the logo flush against the
        // right padding.
        val iconLeft = if (rtl) (right - icon).toInt() else pad.toInt()
        val logo = IconCache.loadLogo(context, row.iconUrl)?.let { circleCrop(it, icon) }
            ?: letterChip(context, row.code, icon, 0xFFE9ECF2.toInt(), MUTED)
        cc.drawBitmap(logo, null, Rect(iconLeft, pad.toInt(), iconLeft + icon, pad.toInt() + icon), Paint(Paint.FILTER_BITMAP_FLAG))

        val label = paint(context, MUTED, 13 * u, true, end)
        cc.drawText(row.code, endX, pad - label.fontMetrics.ascent, label)
        // The colour comes from changePercent, then the absolute change, then 0. A row without any
        // change data is therefore coloured as rising. The percent line itself is drawn only when
        // changePercent is present.
        val change = row.changePercent ?: row.change ?: 0.0
        val accent = if (change >= 0) RISE else FALL
        row.changePercent?.let { pct ->
            val p = paint(context, accent, 12 * u, true, end)
            val arrow = if (pct >= 0) "\u2191" else "\u2193"
            // Example: pct -1.234 gives "↓-1.23%". Locale.US keeps ASCII digits and a dot on every
            // device. The baseline is set so that descenders end at the icon's bottom edge.
            cc.drawText(String.format(Locale.US, "%s%.2f%%", arrow, pct), endX, pad + icon - p.fontMetrics.descent, p)
        }

        val price = paint(context, 0xFFFFFFFF.toInt(), 30 * u, true, start).apply { letterSpacing = -0.02f }
        // Shrinks the price one pixel at a time until it fits between the paddings, stopping at 12
        // units. Text still too long at that size overflows.
        while (price.textSize > 12 * u && price.measureText(row.priceText) > right - pad) price.textSize -= 1f
        val priceBase = sizePx - pad - price.fontMetrics.descent
        ic.drawText(row.priceText, startX, priceBase, price)
        val name = paint(context, 0xFFFFFFFF.toInt(), 14 * u, true, start)
        if (rtl && script != null) { name.typeface = script; name.isFakeBoldText = true }
        // In RTL, nameFa is shown when present and name otherwise. The text is cut with an
        // ellipsis to the same width as the price.
        val shown = TextUtils.ellipsize(if (rtl) row.nameFa ?: row.name else row.name, TextPaint(name), right - pad, TextUtils.TruncateAt.END)
        // The name's baseline sits 4 units above the top of the price's ascent, so it moves with
        // the shrunk price size.
        ic.drawText(shown.toString(), startX, priceBase + price.fontMetrics.ascent - 4 * u, name)
        return CardLayers(ink, content)
    }

    private fun paint(context: Context, color: Int, size: Float, bold: Boolean, align: Paint.Align) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            textAlign = align
            typeface = if (bold) Fonts.bold(context) else Fonts.regular(context)
        }
}
