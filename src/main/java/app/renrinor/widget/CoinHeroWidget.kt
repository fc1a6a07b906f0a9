/*
 * Draws a one-coin home-screen widget from Glance preference state: the first parsed market row,
 * an error flag, the stored coin code, language and theme. provideGlance hands off to HeroContent,
 * which sizes a square card from the widget's size and makes the whole surface launch the app for
 * the chosen coin. With a row it draws the rendered card layers. Otherwise HeroStateCard shows an
 * error message or a skeleton in the same square.
 */
package app.renrinor.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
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
 * One-coin widget. The whole card is a coin image, and tapping anywhere on
 * the widget launches the app for the selected coin.
 */
class CoinHeroWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's real size, and the card sizing below depends
     * on it.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { HeroContent(context) }
    }

    @Composable
    private fun HeroContent(context: Context) {
        val prefs = currentState<Preferences>()
        val row = MarketRepository.parseRows(prefs[KEY_PAYLOAD]).firstOrNull()
        val error = prefs[KEY_ERROR]
        // The code falls back from the parsed row to the stored preference and then to
        // DEFAULT_HERO, so a tap has a coin to open even before any payload loads.
        val code = row?.code ?: prefs[KEY_CODE] ?: DEFAULT_HERO
        val lang = WidgetLang.from(prefs[KEY_LANG])
        val theme = WidgetTheme.from(prefs[KEY_THEME])

        // Render the coin-card image as a square sized from the widget's
        // shorter side, clamped to 120..512 px.
        val size = LocalSize.current
        val density = context.resources.displayMetrics.density
        // For example, a 150×200 dp widget at density 2.0 gives 300 px, while a 40 dp side gives
        // 80 px, raised to 120.
        val capPx = (minOf(size.width.value, size.height.value) * density)
            .toInt().coerceIn(120, 512)
        val cardDp = (capPx / density).dp

        Box(
            modifier = GlanceModifier.fillMaxSize().clickable(
                actionStartActivity(launchIntent(context, code)),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Because of this order, a present row wins over a stored error, and the skeleton
            // shows only when neither exists.
            when {
                row != null -> CardImage(
                    layers = HeroCard.render(context, row, capPx, lang),
                    theme = theme,
                    modifier = GlanceModifier.width(cardDp).height(cardDp),
                    radius = 28.dp,
                    contentDescription = "${row.name} ${row.priceText}",
                )
                error != null -> HeroStateCard(theme, cardDp) { CenterText(theme, "Couldn't load price") }
                else -> HeroStateCard(theme, cardDp) { SkeletonHero(theme) }
            }
        }
    }

    @Composable
    private fun HeroStateCard(theme: WidgetTheme, side: Dp, content: @Composable () -> Unit) {
        Box(
            modifier = GlanceModifier
                .width(side)
                .height(side)
                .background(cardProvider(theme))
                .cornerRadius(28.dp)
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}
