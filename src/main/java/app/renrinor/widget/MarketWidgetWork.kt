package app.renrinor.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Fetches market data for one widget instance, writes it into the instance's
 * Glance state and caches missing coin logos, plus the configure-screen helpers.
 */
object MarketWidgetWork {

    /**
     * Fetch [codes] against [quote] and write the result into Glance state.
     * Returns true when the data fetched fine.
     */
    suspend fun refresh(
        context: Context,
        glanceId: GlanceId,
        codes: List<String>,
        quote: Currency,
    ): Boolean = refresh(context, glanceId, codes.map { MarketKey(it, quote) })

    /**
     * Fetch [keys], cache their logos, and store either the payload or the
     * error message in the instance's state.
     */
    suspend fun refresh(
        context: Context,
        glanceId: GlanceId,
        keys: List<MarketKey>,
        range: String = "DAY",
        withChart: Boolean = false,
    ): Boolean {
        // A failed logo download is skipped (the card draws a letter chip instead), so only the
        // market data decides the outcome.
        val result = runCatching {
            MarketRepository.load(context, keys, range, withChart).also { coins ->
                for (c in coins) c.iconUrl?.let { runCatching { IconCache.ensureLogo(context, it) } }
            }
        }
        // State is written on both outcomes. On failure only the error is set and any earlier
        // payload is left in place.
        updateAppWidgetState(context, glanceId) { prefs ->
            result.onSuccess { coins ->
                prefs[KEY_PAYLOAD] = MarketRepository.toJson(coins)
                // Clearing the error here is what makes hasError false again after a successful
                // fetch.
                prefs.remove(KEY_ERROR)
            }
            // A null exception message still writes "error", because hasError checks only whether
            // the key is present.
            result.exceptionOrNull()?.let { prefs[KEY_ERROR] = it.message ?: "error" }
        }
        return result.isSuccess
    }

    /** Refresh whichever of the three widget types owns [glanceId]. */
    suspend fun refreshKind(context: Context, glanceId: GlanceId, kind: WidgetKind): Boolean = when (kind) {
        WidgetKind.LIST -> {
            // If the saved lines parse to an empty list, the default lines are used instead.
            val lines = linesOf(context, glanceId)
            refresh(context, glanceId, lines)
        }
        WidgetKind.HERO -> {
            val code = heroCode(context, glanceId)
            refresh(context, glanceId, listOf(code), quoteOf(context, glanceId, Currency.USDT))
        }
        WidgetKind.CHART -> {
            val code = heroCode(context, glanceId)
            refresh(
                context, glanceId,
                listOf(MarketKey(code, quoteOf(context, glanceId, Currency.USDT))),
                range = CHART_RANGE, withChart = true,
            )
        }
    }

    /** True when the instance still holds the error marker. */
    suspend fun hasError(context: Context, glanceId: GlanceId): Boolean =
        state(context, glanceId)?.contains(KEY_ERROR) == true

    /** Configured lines, or [DEFAULT_LIST_LINES] before the picker has saved. */
    suspend fun linesOf(context: Context, glanceId: GlanceId): List<MarketKey> =
        state(context, glanceId)?.get(KEY_LINES)
            ?.let { MarketRepository.parseLines(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_LIST_LINES

    suspend fun heroCode(context: Context, glanceId: GlanceId): String =
        state(context, glanceId)?.get(KEY_CODE) ?: DEFAULT_HERO

    /**
     * An unknown or renamed quote name falls back to default rather than failing the refresh.
     */
    suspend fun quoteOf(context: Context, glanceId: GlanceId, default: Currency): Currency =
        state(context, glanceId)?.get(KEY_QUOTE)?.let { runCatching { Currency.valueOf(it) }.getOrNull() } ?: default

    suspend fun langOf(context: Context, glanceId: GlanceId): String =
        state(context, glanceId)?.get(KEY_LANG) ?: "fa"

    suspend fun themeOf(context: Context, glanceId: GlanceId): WidgetTheme =
        WidgetTheme.from(state(context, glanceId)?.get(KEY_THEME))

    /**
     * Any failure reading state yields null, so every getter below falls back to its default
     * instead of throwing.
     */
    private suspend fun state(context: Context, glanceId: GlanceId) =
        runCatching { getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) }.getOrNull()

    /**
     * Persist hero-widget configuration, clear stale data, redraw immediately,
     * then fetch and redraw again (or schedule a retry when the fetch fails).
     */
    suspend fun selectHeroCoin(
        context: Context,
        glanceId: GlanceId,
        code: String,
        quote: Currency,
        lang: String,
        theme: WidgetTheme,
    ) {
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[KEY_CODE] = code
            // This is stored by enum name because quoteOf reads it back with Currency.valueOf.
            prefs[KEY_QUOTE] = quote.name
            prefs[KEY_LANG] = lang
            prefs[KEY_THEME] = theme.code
            // The old payload is dropped so the first redraw cannot show data for the previously
            // chosen coin.
            prefs.remove(KEY_PAYLOAD)
            prefs.remove(KEY_ERROR)
        }
        // This first redraw shows the new settings before the network call. The second redraw
        // shows the result.
        CoinHeroWidget().update(context, glanceId)
        val ok = refresh(context, glanceId, listOf(code), quote)
        CoinHeroWidget().update(context, glanceId)
        // A retry is scheduled only on failure, and the error marker stays in state until a later
        // fetch succeeds.
        if (!ok) WidgetRetry.schedule(context, WidgetKind.HERO)
    }

    /** Same as [selectHeroCoin] for the chart widget, fetching a week of chart data. */
    suspend fun selectChartCoin(
        context: Context,
        glanceId: GlanceId,
        code: String,
        quote: Currency,
        lang: String,
        theme: WidgetTheme,
    ) {
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[KEY_CODE] = code
            prefs[KEY_QUOTE] = quote.name
            prefs[KEY_LANG] = lang
            prefs[KEY_THEME] = theme.code
            prefs.remove(KEY_PAYLOAD)
            prefs.remove(KEY_ERROR)
        }
        CoinChartWidget().update(context, glanceId)
        val ok = refresh(context, glanceId, listOf(MarketKey(code, quote)), range = CHART_RANGE, withChart = true)
        CoinChartWidget().update(context, glanceId)
        if (!ok) WidgetRetry.schedule(context, WidgetKind.CHART)
    }

    /**
     * Persist list-widget lines + configure-time language/theme, clear stale
     * data, redraw immediately, then fetch and redraw again (or schedule a
     * retry when the fetch fails).
     */
    suspend fun setListLines(
        context: Context,
        glanceId: GlanceId,
        lines: List<MarketKey>,
        lang: String,
        theme: WidgetTheme,
    ) {
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[KEY_LINES] = MarketRepository.linesToJson(lines)
            prefs[KEY_LANG] = lang
            prefs[KEY_THEME] = theme.code
            prefs.remove(KEY_PAYLOAD)
            prefs.remove(KEY_ERROR)
        }
        MarketListWidget().update(context, glanceId)
        val ok = refresh(context, glanceId, lines)
        MarketListWidget().update(context, glanceId)
        if (!ok) WidgetRetry.schedule(context, WidgetKind.LIST)
    }
}
