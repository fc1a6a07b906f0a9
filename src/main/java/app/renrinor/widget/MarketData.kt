package app.renrinor.widget

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

private const val TAG = "MARKET_WIDGET"
private const val BASE = "https://market.example/api"

const val CHART_RANGE = ""
const val DEFAULT_HERO = ""
const val LIST_LINE_COUNT = 3
val DEFAULT_LIST_LINES = listOf(
    MarketKey("", Currency.USDT),
    MarketKey("", Currency.USDT),
    MarketKey("", Currency.IRT),
)

private fun trim(v: Double): String = String.format(Locale.US, "", v).trimEnd('0').trimEnd(*charArrayOf())

/** Short numeric form for chips and prices. */
fun abbreviate(value: Double): String {
    val a = abs(value)
    return when {
        a >= 1_000_000_000 -> "${trim(value / 1_000_000_000)}"
        a >= 1_000_000 -> "${trim(value / 1_000_000)}"
        // Grouped digits (124,855 / 1,234,567), no compact form.
        a >= 1_000 -> grouped.format(value.toLong())
        a >= 1 -> trim(value)
        a == 0.0 -> "0"
        else -> String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())
    }
}

private val grouped = NumberFormat.getNumberInstance(Locale.US)
