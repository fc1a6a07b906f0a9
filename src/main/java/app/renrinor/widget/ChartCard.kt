package app.renrinor.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import java.util.Date
import java.util.Locale

/** Renders a coin card natively (Glance can't draw) as two bitmap layers: the first carries
 *  the coin name and the live price, the second the area chart, the coin logo, the
 *  symbol·currency label, the currency next to the price and the change line. Bilingual via
 *  [lang]: script face, side mirroring for RTL, localized axis labels. */
object ChartCard {
    private const val RISE = 0xFF15B374.toInt()
    private const val FALL = 0xFFF6465D.toInt()
    private const val TWO_DAYS_MS = 172_800_000L

    fun render(
        context: Context,
        row: MarketRow,
        quote: Currency,
        widthPx: Int,
        heightPx: Int,
        lang: WidgetLang = WidgetLang.FA,
    ): CardLayers {
        val density = context.resources.displayMetrics.density
        fun px(v: Float) = v * density

        val pad = px(20f)
        val ink = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val content = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val inkCanvas = Canvas(ink)
        val contentCanvas = Canvas(content)

        // Prefers the percent change, then the raw change; with neither, 0 counts as rising, so
        // the card is drawn in the rise color.
        val change = row.changePercent ?: row.change ?: 0.0
        val up = change >= 0
        val accent = if (up) RISE else FALL
        val rtl = lang.rtl
        val scriptFace = lang.scriptTypeface(context)
        val startA = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val endA = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        val right = widthPx - pad

        // --- metrics ---
        val iconSize = px(30f).toInt()
        val iconLeft = if (rtl) right - iconSize else pad
        val labelPaint = textPaint(context, 0xFF9AA1AC.toInt(), px(15f), bold = true, align = endA)
        val symbolText = row.code + " / " + if (quote == Currency.USDT) "USD" else quote.name
        val namePaint = textPaint(context, 0xFFFFFFFF.toInt(), px(18f), bold = true, align = startA)
        if (scriptFace != null) { namePaint.typeface = scriptFace; namePaint.isFakeBoldText = true }
        val pricePaint = textPaint(context, 0xFFFFFFFF.toInt(), px(34f), bold = true, align = startA)
        pricePaint.letterSpacing = -0.02f
        val currency = lang.currencyLabel(quote)
        val currencyPaint = textPaint(
            context, 0xFF9AA1AC.toInt(),
            // RTL: smaller currency label next to the price
            if (rtl) px(18f) else px(34f), bold = true, align = startA,
        )
        if (rtl) { if (scriptFace != null) currencyPaint.typeface = scriptFace } else currencyPaint.letterSpacing = -0.02f
        // Must run before the metrics below, which read the shrunk price font. Otherwise the
        // baseline would be placed for the unshrunk size.
        fitPair(pricePaint, currencyPaint, currency, row.priceText, widthPx - pad * 2)

        val headerTop = pad
        val nameTop = headerTop + iconSize + px(8f)
        // Ascent is negative, so subtracting it puts the top of the price glyphs at nameTop.
        val priceBaseline = nameTop - pricePaint.fontMetrics.ascent
        var blockBottom = priceBaseline + pricePaint.fontMetrics.descent
        val changePaint = textPaint(context, accent, px(15f), bold = true, align = startA)
        val changeBaseline = blockBottom - changePaint.fontMetrics.ascent + px(2f)
        // The change row takes vertical space only when a percent will be drawn. Otherwise the
        // chart starts right under the price.
        if (row.changePercent != null) blockBottom = changeBaseline + changePaint.fontMetrics.descent

        // --- layout ---
        // Chart fills from under the price/change block down to the axis label row.
        val axisH = px(18f)
        val chartBottom = heightPx - pad - axisH
        val chartGap = blockBottom + px(10f)
        // Keeps chartTop between blockBottom+4dp and chartGap. For example, blockBottom=90,
        // chartGap=100 and chartBottom=150 gives 50, which is raised to 94.
        val chartTop = (chartGap - (chartBottom - chartGap).coerceAtLeast(0f))
            .coerceAtLeast(blockBottom + px(4f))

        // --- chart ---
        val chart = row.chart
        // A curve needs two samples, and a plot shorter than 20dp is skipped. The card then shows
        // no chart.
        if (chart != null && chart.size >= 2 && chartBottom - chartTop > px(20f)) {
            drawChart(contentCanvas, chart, accent, 0xFF9AA1AC.toInt(), context, pad, right,
                chartTop, chartBottom, axisH, lang, ::px)
        }

        // --- icon, names, price, labels, change ---
        val logo = IconCache.loadLogo(context, row.iconUrl)?.let { circleCrop(it, iconSize) }
            ?: letterChip(context, row.code, iconSize, 0xFFE9ECF2.toInt(), 0xFF9AA1AC.toInt())
        contentCanvas.drawBitmap(
            logo, null,
            Rect(iconLeft.toInt(), pad.toInt(), iconLeft.toInt() + iconSize,
                pad.toInt() + iconSize),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // Centers the text on the icon. The baseline is the icon's mid-line minus half of
        // (ascent+descent).
        val symbolBaseline = pad + iconSize / 2f -
            (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f
        contentCanvas.drawText(symbolText, if (rtl) pad else right, symbolBaseline, labelPaint)
        val symbolW = labelPaint.measureText(symbolText)
        val nameBaseline = pad + iconSize / 2f -
            (namePaint.fontMetrics.ascent + namePaint.fontMetrics.descent) / 2f
        if (rtl) {
            // In RTL the name ends 10dp before the icon and may not run past the symbol label plus
            // a 12dp gap. It keeps at least 40dp even if that overlaps the label.
            val maxName = (iconLeft - px(10f) -
                (symbolW + pad + px(12f))).coerceAtLeast(px(40f))
            // The Persian name is used when present, otherwise the default name.
            val label = row.nameFa ?: row.name
            inkCanvas.drawText(
                TextUtils.ellipsize(
                    label,
                    namePaint.toTextPaint(), maxName, TextUtils.TruncateAt.END,
                ).toString(),
                iconLeft - px(10f), nameBaseline, namePaint,
            )
        } else {
            val nameLeft = pad + iconSize + px(10f)
            val maxName = (right - symbolW - px(12f) - nameLeft).coerceAtLeast(px(40f))
            inkCanvas.drawText(
                TextUtils.ellipsize(
                    row.name,
                    namePaint.toTextPaint(), maxName, TextUtils.TruncateAt.END,
                ).toString(),
                nameLeft, nameBaseline, namePaint,
            )
        }

        if (rtl) {
            inkCanvas.drawText(row.priceText, right, priceBaseline, pricePaint)
            if (currency.isNotEmpty()) {
                // With right alignment, the currency ends 8dp left of the price, which reads as
                // after it in RTL.
                val currencyX = right - pricePaint.measureText(row.priceText) - px(8f)
                // Puts the currency's glyph center on the price's glyph center, since the two
                // sizes differ.
                val currencyBaseline = priceBaseline +
                    (pricePaint.fontMetrics.ascent + pricePaint.fontMetrics.descent) / 2f -
                    (currencyPaint.fontMetrics.ascent + currencyPaint.fontMetrics.descent) / 2f
                contentCanvas.drawText(currency, currencyX, currencyBaseline, currencyPaint)
            }
        } else {
            var x = pad
            if (currency.isNotEmpty()) {
                // In LTR the currency comes first and the price follows immediately at its
                // measured width.
                contentCanvas.drawText(currency, x, priceBaseline, currencyPaint)
                x += currencyPaint.measureText(currency)
            }
            inkCanvas.drawText(row.priceText, x, priceBaseline, pricePaint)
        }

        // Change line: RTL shows a signed percent with chevrons beside it, LTR an arrow prefix.
        row.changePercent?.let { pct ->
            if (rtl) {
                // Locale.US keeps ASCII digits and a dot whatever the device locale. The + flag
                // always shows the sign.
                val text = String.format(Locale.US, "%+.2f%%", pct)
                contentCanvas.drawText(text, right, changeBaseline, changePaint)
                val chevronRight = right - changePaint.measureText(text) - px(6f)
                val chevronY = changeBaseline +
                    (changePaint.fontMetrics.ascent + changePaint.fontMetrics.descent) / 2f
                drawChevrons(contentCanvas, chevronRight, chevronY, up, accent, ::px)
            } else {
                val arrow = if (up) "\u2191" else "\u2193"
                val text = String.format(Locale.US, "%s%.2f%%", arrow, pct)
                contentCanvas.drawText(text, pad, changeBaseline, changePaint)
            }
        }

        return CardLayers(ink, content)
    }

    /** Draws two stacked chevrons ending at [right], pointing up or down. */
    private fun drawChevrons(
        c: Canvas, right: Float, centerY: Float, up: Boolean, color: Int,
        px: (Float) -> Float,
    ) {
        val w = px(7.5f)
        val h = px(3.3f)
        val gap = px(2.6f)
        val left = right - w
        // The two chevrons take 2h+gap in height and are centered on centerY.
        val top = centerY - (2 * h + gap) / 2f
        val path = Path()
        for (y in floatArrayOf(top, top + h + gap)) {
            if (up) {
                val bottom = y + h
                path.moveTo(left, bottom)
                path.lineTo(left + w / 2f, y)
                path.lineTo(left + w, bottom)
            } else {
                path.moveTo(left, y)
                path.lineTo(left + w / 2f, y + h)
                path.lineTo(left + w, y)
            }
        }
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
            strokeWidth = px(1.8f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        })
    }

    /** Fits currency+price on one line at ≤ max width, shrinking both until the price's 18px floor. */
    private fun fitPair(
        price: Paint, currency: Paint, currencyText: String, priceText: String, maxW: Float,
    ) {
        // 18f is in raw pixels, not dp. The price drops 1px per step and the currency keeps its
        // ratio to it; once the price reaches 18px the pair may still be wider than maxW.
        while (price.textSize > 18f &&
            currency.measureText(currencyText) + price.measureText(priceText) > maxW
        ) {
            price.textSize -= 1f
            currency.textSize *= price.textSize / (price.textSize + 1f)
        }
    }

    private fun textPaint(ctx: Context, color: Int, size: Float, bold: Boolean, align: Paint.Align): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            textAlign = align
            typeface = if (bold) Fonts.bold(ctx) else Fonts.regular(ctx)
        }

    private fun Paint.toTextPaint(): TextPaint = TextPaint(this)

    // ---- chart ----

    /**
     * Cubic area + line. Coordinates are normalized to the plot rect at draw time
     * (x across [left,right], the series' min near [chartBottom], max near [chartTop]).
     * The X axis is drawn under the plot with four evenly spaced labels; series spanning
     * more than two days get day-style labels.
     */
    private fun drawChart(
        c: Canvas, points: List<ChartPoint>, accent: Int, muted: Int, ctx: Context,
        left: Float, right: Float, chartTop: Float, chartBottom: Float,
        axisLabelH: Float, lang: WidgetLang,
        px: (Float) -> Float,
    ) {
        val x0 = points.first().x
        // The span comes from the first and last samples, so points must be in ascending x. The 1
        // ms floor avoids dividing by zero when they are equal.
        val dx = (points.last().x - x0).coerceAtLeast(1L).toFloat()
        val yMin = points.minOf { it.y }
        val yMax = points.maxOf { it.y }
        // A flat series has a range of 1e-9, so every sample maps to bottomAt.
        val yRange = (yMax - yMin).coerceAtLeast(1e-9)
        // Vertical inset of the line inside the plot rect.
        val topAt = chartTop + px(6f)
        val bottomAt = chartBottom - px(6f)
        fun sx(t: Long): Float =
            left + ((t - x0) / dx) * (right - left)
        fun sy(v: Double): Float =
            bottomAt - ((v - yMin) / yRange).toFloat() * (bottomAt - topAt)

        val line = Path()
        line.moveTo(sx(points[0].x), sy(points[0].y))
        for (i in 1 until points.size) {
            val prevX = sx(points[i - 1].x)
            val prevY = sy(points[i - 1].y)
            val curX = sx(points[i].x)
            val curY = sy(points[i].y)
            // Control points at the mid x with the endpoint y values give flat tangents at each
            // sample. Each segment then stays between its two y values without overshoot.
            val mx = (prevX + curX) / 2f
            line.cubicTo(mx, prevY, mx, curY, curX, curY)
        }

        // Area fill under the line, fading from the accent color to transparent.
        val area = Path(line)
        // The area closes at chartBottom, below the 6dp inset, so the fill reaches the axis row.
        area.lineTo(sx(points.last().x), chartBottom)
        area.lineTo(sx(points.first().x), chartBottom)
        area.close()
        // The fill runs from alpha 0x40 at chartTop to fully transparent at chartBottom.
        val rgb = accent and 0x00FFFFFF
        c.drawPath(area, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                0f, chartTop, 0f, chartBottom,
                (0x40 shl 24) or rgb, rgb, Shader.TileMode.CLAMP,
            )
        })

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = accent
            strokeWidth = px(2.5f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        c.drawPath(line, stroke)

        // Axis labels: 4 ticks share one format per series, day-style when the span exceeds two days.
        val showDay = dx > TWO_DAYS_MS
        val axisPaint = textPaint(ctx, muted, px(11f), bold = false, align = Paint.Align.LEFT)
        lang.scriptTypeface(ctx)?.let { axisPaint.typeface = it }
        // Places descenders at the bottom of the axis row under the plot.
        val baseline = chartBottom + axisLabelH - axisPaint.fontMetrics.descent
        val fractions = floatArrayOf(0f, 1f / 3f, 2f / 3f, 1f)
        for (i in fractions.indices) {
            val f = fractions[i]
            // Ticks fall at 0, 1/3, 2/3 and 1 of the span. A 24-hour series gets a label every 8
            // hours.
            val label = lang.axisLabel(Date(x0 + (dx * f).toLong()), showDay)
            // Edge labels align inward so they stay between left and right.
            axisPaint.textAlign = when (i) {
                0 -> Paint.Align.LEFT
                fractions.lastIndex -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            c.drawText(label, left + f * (right - left), baseline, axisPaint)
        }
    }

}
