package app.renrinor.widget

/** Receiver for the market-list widget; rendering is the `ListCard.render` Canvas. */
class MarketListReceiver : BaseMarketReceiver() {
    override val kind: WidgetKind = WidgetKind.LIST
    override val glanceAppWidget: MarketListWidget = MarketListWidget()
}
