/*
 * Draws a home-screen card from Glance preference state: the first parsed payload row becomes a
 * chart image, and without one an error message or a skeleton is shown. The card's measured size,
 * converted to clamped pixels, sizes the bitmap, and any tap opens the app for the resolved coin
 * code.
 */
package app.renrinor.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width

/**
 * 面积折线图小组件。
 *
 * 图表由 [ChartCard] 渲染成图片贴入卡片；Glance 只负责点击 → 通过
 * launchIntent 拉起 App。
 */
class CoinChartWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's actual dimensions, which size the rendered
     * bitmap below.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { ChartContent(context) }
    }

    @Composable
    private fun ChartContent(context: Context) {
        val prefs = currentState<Preferences>()
        // Only the first row is charted; a payload that yields no rows gives null.
        val row = MarketRepository.parseRows(prefs[KEY_PAYLOAD]).firstOrNull()
        val error = prefs[KEY_ERROR]
        // The code falls back to the stored code and then DEFAULT_HERO, so the tap target exists
        // before data loads.
        val code = row?.code ?: prefs[KEY_CODE] ?: DEFAULT_HERO
        // valueOf throws on an unknown name; runCatching turns that into null so USDT is used.
        val quote = prefs[KEY_QUOTE]?.let { runCatching { Currency.valueOf(it) }.getOrNull() }
            ?: Currency.USDT
        val lang = WidgetLang.from(prefs[KEY_LANG])
        val theme = WidgetTheme.from(prefs[KEY_THEME])

        val size = LocalSize.current
        val density = context.resources.displayMetrics.density
        // For example, 300dp at density 3 gives 900px, while 600dp would give 1800 and be clamped
        // to 1600.
        val wPx = (size.width.value * density).toInt().coerceIn(200, 1600)
        val hPx = (size.height.value * density).toInt().coerceIn(110, 600)

        Box(
            modifier = GlanceModifier.fillMaxSize()
                .clickable(actionStartActivity(launchIntent(context, code))),
            contentAlignment = Alignment.Center,
        ) {
            // A row wins over an error, so the error text appears only when no row is stored.
            if (row != null) {
                CardImage(
                    layers = ChartCard.render(context, row, quote, wPx, hPx, lang),
                    theme = theme,
                    modifier = GlanceModifier.width(size.width).height(size.height),
                    radius = 28.dp,
                    contentDescription = "${row.name} ${row.priceText}",
                )
            } else if (error != null) {
                // 错误态：居中提示加载失败
                ChartStateCard(theme) { CenterText(theme, "Couldn't load price") }
            } else {
                // 首次加载：骨架占位
                ChartStateCard(theme) { SkeletonChart(theme) }
            }
        }
    }

    @Composable
    private fun ChartStateCard(theme: WidgetTheme, content: @Composable () -> Unit) {
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(cardProvider(theme)).cornerRadius(28.dp).padding(20.dp),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}
