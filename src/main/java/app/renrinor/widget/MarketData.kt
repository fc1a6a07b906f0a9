/*
 * Holds widget defaults and a formatter that picks a compact number form by magnitude.
 */
package app.renrinor.widget

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

private const val TAG = "MARKET_WIDGET"
private const val BASE = "https://market.example/api"

const val CHART_RANGE = "WEEK"
const val DEFAULT_HERO = "BTC"
const val LIST_LINE_COUNT = 3
val DEFAULT_LIST_LINES = listOf(
    MarketKey("BTC", Currency.USDT),
    MarketKey("ETH", Currency.USDT),
    MarketKey("USDT", Currency.IRT),
)

/**
 * Formats to two decimals, then strips trailing zeros and a bare point, e.g. 2.50 becomes 2.5 and
 * 3.00 becomes 3.
 */
private fun trim(v: Double): String = String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

/** Short numeric form for chips and prices. */
fun abbreviate(value: Double): String {
    val a = abs(value)
    return when {
        a >= 1_000_000_000 -> "${trim(value / 1_000_000_000)}B"
        a >= 1_000_000 -> "${trim(value / 1_000_000)}M"
        // Grouped digits (124,855), no compact form.
        a >= 1_000 -> grouped.format(value.toLong())
        a >= 1 -> trim(value)
        a == 0.0 -> "0"
        else -> String.format(Locale.US, "%.6f", value).trimEnd('0').trimEnd('.')
    }
}

private val grouped = NumberFormat.getNumberInstance(Locale.US)
