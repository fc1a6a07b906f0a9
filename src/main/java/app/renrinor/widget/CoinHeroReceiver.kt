/*
 * Binds the hero widget to the shared market receiver as the HERO kind.
 */
package app.renrinor.widget

class CoinHeroReceiver : BaseMarketReceiver() {
    override val glanceAppWidget: CoinHeroWidget = CoinHeroWidget()
    override val kind: WidgetKind = WidgetKind.HERO
}
