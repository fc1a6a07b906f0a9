/*
 * Lists the three widget layouts and builds a new Glance widget instance for a layout on each
 * call.
 */
package app.renrinor.widget

import androidx.glance.appwidget.GlanceAppWidget

enum class WidgetKind {
    LIST, HERO, CHART;

    fun widget(): GlanceAppWidget = when (this) {
        LIST -> MarketListWidget()
        HERO -> CoinHeroWidget()
        CHART -> CoinChartWidget()
    }
}
