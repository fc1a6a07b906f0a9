package app.renrinor.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width

/**
 * "Market list" market widget: the markets as rows, rendered as a single card image.
 */
class MarketListWidget : GlanceAppWidget() {

    /**
     * Exact makes LocalSize report the widget's actual current size, which the card image below is
     * rendered to match.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { ListContent(context) }
    }

    @Composable
    private fun ListContent(context: Context) {
        val prefs = currentState<Preferences>()
        val rows = MarketRepository.parseRows(prefs[KEY_PAYLOAD])
        val error = prefs[KEY_ERROR]
        val theme = WidgetTheme.from(prefs[KEY_THEME])
        val lang = WidgetLang.from(prefs[KEY_LANG])

        val size = LocalSize.current
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels for the card bitmap, clamped to 120–1600 wide and 120–1200 high;
        // e.g. 180 dp at density 2.75 gives 495 px.
        val widthPx = (size.width.value * density).toInt().coerceIn(120, 1600)
        val heightPx = (size.height.value * density).toInt().coerceIn(120, 1200)

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionStartActivity(launchIntent(context, null))),
            contentAlignment = Alignment.Center,
        ) {
            // Rows take priority: saved rows are shown even when an error is stored. The error
            // text appears only with no rows, and the skeleton only with neither.
            when {
                rows.isNotEmpty() -> {
                    val layers = ListCard.render(context, rows, widthPx, heightPx, lang)
                    val sizeModifier = GlanceModifier
                        .width(size.width)
                        .height(size.height)
                    // The last argument joins every row as "code price", separated by ", ".
                    CardImage(
                        layers, theme, sizeModifier, 28.dp,
                        rows.joinToString { "${it.code} ${it.priceText}" },
                    )
                }
                error != null -> ListStateCard(theme) { CenterText(theme, "Couldn't load prices") }
                else -> ListStateCard(theme) { SkeletonColumn(theme, LIST_LINE_COUNT) }
            }
        }
    }

    @Composable
    private fun ListStateCard(theme: WidgetTheme, content: @Composable () -> Unit) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(cardProvider(theme))
                .cornerRadius(28.dp)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}
