package app.renrinor.widget

/** Receiver for the coin chart widget. */
class CoinChartReceiver : BaseMarketReceiver() {
    override val glanceAppWidget = CoinChartWidget()

    /**
     * Marks the widgets served by this receiver as the chart kind.
     */
    override val kind = WidgetKind.CHART
}
