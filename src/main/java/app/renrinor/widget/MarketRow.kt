package app.renrinor.widget

/** One market line as the widgets draw it; [change] is the absolute move, [changePercent] the percent. */
data class MarketRow(
    val code: String,
    val name: String,
    val nameFa: String?,
    val price: Double,
    val priceText: String,
    val change: Double?,
    val changeText: String?,
    val iconUrl: String?,
    val changePercent: Double? = null,
    val chart: List<ChartPoint>? = null,
)
