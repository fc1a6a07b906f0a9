/*
 * Exercises the hero, chart and list home-screen widgets under Robolectric. Widgets are bound and
 * updated as a launcher would do it, and the test reads back both the rendered views and the
 * Glance preferences state. Prices come from the server behind stub(), and stub("hosts", down)
 * makes widget-api.example unreachable to drive the error, retry and cache paths. WorkManager runs
 * on a synchronous executor with a test driver, so retry rungs only run when the test releases
 * them.
 */
package app.renrinor.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.renrinor.MainActivity
import app.renrinor.stub
import app.renrinor.texts
import app.renrinor.waitUntil
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A getter, so every use reads the current test's application instead of one captured at
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val awm get() = shadowOf(AppWidgetManager.getInstance(ctx))
    /**
     * Host map that turns widget-api.example off; stub("reset") turns it back on.
     */
    private val down = """{"widget-api.example": false}"""

    @Before fun setUp() {
        stub("reset", "")
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clears the watcher's static registered flag so that registration runs again within this
        // test.
        WidgetThemeWatcher::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Cancels pending retry work and restores the hosts so neither carries into the next test.
     */
    @After fun tearDown() {
        WorkManager.getInstance(ctx).cancelAllWork()
        stub("reset", "")
    }

    /** Places widget [id] as a launcher does (once); with [update], sends the launcher's APPWIDGET_UPDATE. */
    private fun place(id: Int, receiver: Class<*>, update: Boolean = true) {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(ctx, receiver); minWidth = 250; minHeight = 250
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
            configure = ComponentName(ctx, MarketPickerActivity::class.java)
        }
        // Binds only the first time; later calls with the same id reuse the existing binding and
        // just send an update.
        if (AppWidgetManager.getInstance(ctx).getAppWidgetInfo(id) == null) awm.addBoundWidget(id, info)
        // Robolectric hands an explicit broadcast to every receiver whose filter matches; the data keeps
        // the other widget receivers' filters from matching.
        if (update) ctx.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
    }

    /**
     * Flattens the view tree depth-first, root included.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Clicks the first TextView whose text starts with the prefix; throws NoSuchElementException
     * if there is none.
     */
    private fun View.click(text: String) = all().first { (it as? TextView)?.text?.startsWith(text) == true }.performClick()
    /**
     * The first content description in the widget's views summarises what it shows, for example
     * "Bitcoin 88,750". It is null before any views exist or while none carry a description.
     */
    private fun desc(id: Int) = awm.getViewFor(id)?.all()?.firstNotNullOfOrNull { it.contentDescription }?.toString()
    private fun shows(id: Int, d: String) = waitUntil(d) { desc(id) == d }
    private fun glance(id: Int) = GlanceAppWidgetManager(ctx).getGlanceIdBy(id)
    private fun state(id: Int) = runBlocking { getAppWidgetState(ctx, PreferencesGlanceStateDefinition, glance(id)) }
    private fun rows(id: Int) = MarketRepository.parseRows(state(id)[KEY_PAYLOAD])
    /**
     * Clicks the first clickable view and requires that it opened MainActivity.
     */
    private fun tap(id: Int): Intent {
        awm.getViewFor(id).all().first { it.hasOnClickListeners() }.performClick()
        return shadowOf(ctx).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }
    private fun picker(cls: Class<out Activity>, intent: Intent) =
        Robolectric.buildActivity(cls, intent).setup().get().let { it to it.window.decorView }

    @Test fun heroSkeletonCardTapAndError() {
        place(1, CoinHeroReceiver::class.java, update = false)
        // Renders before any update broadcast, so no price has been fetched. The result must be a
        // skeleton with more than ten views, no text and no description.
        runBlocking { CoinHeroWidget().update(ctx, glance(1)) }
        waitUntil("skeleton") { awm.getViewFor(1)?.let { it.all().size > 10 && it.texts().isEmpty() && desc(1) == null } == true }
        place(1, CoinHeroReceiver::class.java)
        shows(1, "Bitcoin 88,750")
        // The BTC row keeps both a numeric percentage and a formatted change amount.
        rows(1).single().run { assertEquals(listOf(-3.81, "3,512"), listOf(changePercent, changeText)) }
        assertEquals("swallet://twa-router?start-params=token-info-BTC", tap(1).dataString)
        // A new widget created while the host is down shows only the error text.
        stub("hosts", down)
        place(2, CoinHeroReceiver::class.java)
        waitUntil("error") { awm.getViewFor(2)?.texts() == listOf("Couldn't load price") }
    }

    @Test fun chartWeekWithPersianAxis() {
        place(3, CoinChartReceiver::class.java)
        shows(3, "Bitcoin 88,750")
        val chart = rows(3).single().chart!!
        // 29 points spanning 7 × 86,400,000 ms, which means 28 intervals of six hours each.
        assertEquals(listOf(29L, 7 * 86_400_000L), listOf(chart.size.toLong(), chart.last().x - chart.first().x))
        assertEquals("swallet://twa-router?start-params=token-info-BTC", tap(3).dataString)
        val d = GregorianCalendar(2025, 2, 21, 14, 5).time
        // For the same instant, the FA label with true gives a day label and with false gives a
        // clock time.
        assertEquals(listOf("۱ فروردین", "۱۴:۰۵"), listOf(WidgetLang.FA.axisLabel(d, true), WidgetLang.FA.axisLabel(d, false)))
        // A price too long for a narrow RTL card shrinks the currency label with it, in proportion.
        val (price, currency) = Paint().apply { textSize = 34f } to Paint().apply { textSize = 18f }
        // Called on the ChartCard object by reflection. The price drops from 34 to 18, and the
        // currency keeps the 18/34 ratio, ending near 18 × 18/34 ≈ 9.53.
        ChartCard::class.java.getDeclaredMethod("fitPair", Paint::class.java, Paint::class.java, String::class.java,
            String::class.java, Float::class.javaPrimitiveType).apply { isAccessible = true }
            .invoke(ChartCard, price, currency, "تومان", "1,234,567,890,123", 10f)
        assertEquals(18f, price.textSize)
        assertEquals(18f / 34f, currency.textSize / price.textSize, 1e-4f)
        stub("hosts", down)
        place(4, CoinChartReceiver::class.java)
        waitUntil("error") { awm.getViewFor(4)?.texts() == listOf("Couldn't load price") }
    }

    @Test fun listDefaultAndFiatLines() {
        place(5, MarketListReceiver::class.java)
        shows(5, "BTC 88,750, ETH 3,363, USDT 103,700")
        // The list tap opens the app without a token start parameter, unlike the hero and chart
        // taps.
        assertEquals(false, tap(5).dataString?.contains("start-params"))
        val eur = listOf(MarketKey("EUR", Currency.IRT), MarketKey("EUR", Currency.USDT), MarketKey("ETH", Currency.IRT))
        // Writes the configured lines straight into the widget state; the next update renders
        // them.
        runBlocking { updateAppWidgetState(ctx, glance(5)) { it[KEY_LINES] = MarketRepository.linesToJson(eur) } }
        place(5, MarketListReceiver::class.java)
        shows(5, "EUR 112,673, EUR 1.09, ETH 348.84M")
        // Fiat rows carry no change percentage, while ETH/IRT does.
        assertEquals(listOf(null, null, 2.57), rows(5).map { it.changePercent })
        // LUNC's logo is not on the server: its price still shows, with no error kept.
        runBlocking { updateAppWidgetState(ctx, glance(5)) { it[KEY_LINES] = MarketRepository.linesToJson(listOf(MarketKey("LUNC", Currency.IRT))) } }
        place(5, MarketListReceiver::class.java)
        shows(5, "LUNC 10")
        // The missing logo must not leave KEY_ERROR set.
        assertNull(state(5)[KEY_ERROR])
    }

    @Test fun configureHeroAndListThroughPickers() {
        place(6, CoinHeroReceiver::class.java)
        shows(6, "Bitcoin 88,750")
        val (a, root) = picker(MarketPickerActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6))
        waitUntil("coins") { root.texts().any { it.startsWith("ETH") } }
        // The three spinners are assumed to be in currency, language, theme order, with items in
        // enum order, so ordinals select the items.
        root.all().filterIsInstance<Spinner>().zip(listOf(Currency.IRT, WidgetLang.EN, WidgetTheme.DARK)) { s, e -> s.setSelection(e.ordinal) }
        root.click("ETH")
        // Picking a coin finishes the picker with RESULT_OK for widget 6, and the choices are then
        // stored in its state.
        assertEquals(listOf(Activity.RESULT_OK, 6), shadowOf(a).run { listOf(resultCode, resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)) })
        shows(6, "Ethereum 348.84M")
        assertEquals(listOf("ETH", "IRT", "en", "dark"), state(6).run { listOf(get(KEY_CODE), get(KEY_QUOTE), get(KEY_LANG), get(KEY_THEME)) })

        place(7, MarketListReceiver::class.java)
        shows(7, "BTC 88,750, ETH 3,363, USDT 103,700")
        val (p, pr) = picker(MarketPickerActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        pr.click("3. USDT / IRT")
        val req = shadowOf(p).nextStartedActivityForResult.intent
        val (line, lr) = picker(LineMarketPickerActivity::class.java, req)
        waitUntil("line coins") { lr.texts().any { it.startsWith("ETH") } }
        lr.all().filterIsInstance<Spinner>().single().setSelection(Currency.IRT.ordinal)
        lr.click("ETH")
        shadowOf(p).receiveResult(req, shadowOf(line).resultCode, shadowOf(line).resultIntent)
        pr.click("ذخیره")
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        shows(7, "BTC 88,750, ETH 3,363, ETH 348.84M")
    }

    @Test fun retryRefetchesOnlyFailedAndClimbsLadder() {
        place(8, CoinHeroReceiver::class.java)
        shows(8, "Bitcoin 88,750")
        // Overwrites widget 8's payload so a later refetch of it would be visible.
        val old = """[{"c":"BTC","n":"Old","p":1,"pt":"1"}]"""
        runBlocking { updateAppWidgetState(ctx, glance(8)) { it[KEY_PAYLOAD] = old } }
        stub("hosts", down)
        place(9, CoinHeroReceiver::class.java)
        waitUntil("error") { awm.getViewFor(9)?.texts() == listOf("Couldn't load price") }
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        fun rung() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("widget-retry-HERO").get()
            .singleOrNull { it.state == WorkInfo.State.ENQUEUED }
        // The first retry rung has no delay; after it runs and fails with the host still down, the
        // next rung waits 5,000 ms.
        driver.setAllConstraintsMet(rung()!!.also { assertEquals(0L, it.initialDelayMillis) }.id)
        waitUntil("rung 1") { rung()?.initialDelayMillis == 5_000L }
        stub("reset", "")
        // With the host restored, releasing the rung's delay and constraints lets it fetch and
        // redraw widget 9.
        rung()!!.id.let { driver.setInitialDelayMet(it); driver.setAllConstraintsMet(it) }
        shows(9, "Bitcoin 88,750")
        // Widget 8's old payload is untouched, so only the failed widget was refetched, and no
        // rung stays enqueued.
        assertEquals(listOf(old, null), listOf(state(8)[KEY_PAYLOAD], rung()))
    }

    @Test fun themeFlipRedrawsAllWidgetsAlsoAfterRestart() {
        place(10, CoinHeroReceiver::class.java)
        place(11, MarketListReceiver::class.java)
        shows(10, "Bitcoin 88,750")
        shows(11, "BTC 88,750, ETH 3,363, USDT 103,700")
        // Every update now yields new view objects, so redraws can detect a redraw by identity.
        awm.setAlwaysRecreateViewsDuringUpdate(true)
        fun redraws(act: () -> Unit) {
            val before = listOf(10, 11).map { awm.getViewFor(it) }
            act()
            waitUntil("redraw") { listOf(10, 11).map { awm.getViewFor(it) }.zip(before).all { (a, b) -> a !== b } }
        }
        redraws {
            RuntimeEnvironment.setQualifiers("+night")
            ctx.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        }
        val prefs = ctx.getSharedPreferences("widget_theme_watcher", Context.MODE_PRIVATE)
        // The watcher stores the night mode it last saw.
        assertEquals(UI_MODE_NIGHT_YES, prefs.getInt("last_night_mode", 0))
        // Clearing the flag and switching to day before register() stands for a restart.
        // register() must notice the change from the stored mode and redraw both widgets.
        WidgetThemeWatcher::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
        redraws {
            RuntimeEnvironment.setQualifiers("+notnight")
            WidgetThemeWatcher.register(ctx)
        }
    }

    @Test fun catalogueFetchedCachedWithoutUnlisted() {
        // Empty before any fetch.
        assertEquals(emptyList<TokenInfo>(), TokenRepository.cached(ctx))
        val tokens = TokenRepository.fetch(ctx)
        assertEquals(listOf("BTC", "ETH", "USDT", "EUR"), tokens.map { it.token })
        assertEquals(TokenInfo("EUR", "Euro", "یورو", "https://widget-api.example/logos/EUR.png", 0xFF2B5BB8.toInt(), true), tokens[3])
        stub("hosts", down)
        // With the host down, the cached list still matches the last fetch, but a new fetch
        // throws.
        assertEquals(tokens, TokenRepository.cached(ctx))
        assertThrows(Exception::class.java) { TokenRepository.fetch(ctx) }
    }

    @Test fun abbreviateAndLogoCache() {
        assertEquals(
            listOf("1", "0.5", "1,234", "2.5M", "6.5B", "0.000123", "0", "12.3"),
            listOf(1.0, 0.5, 1234.5, 2.5e6, 6.5e9, 0.0001234, 0.0, 12.3).map { abbreviate(it) },
        )
        val url = "https://widget-api.example/logos/ETH.png"
        assertNull(IconCache.loadLogo(ctx, url))
        IconCache.ensureLogo(ctx, url)
        stub("hosts", down)
        // The logo was already cached, so ensuring it again with the host down must not throw, and
        // it still loads.
        IconCache.ensureLogo(ctx, url)
        assertTrue(IconCache.loadLogo(ctx, url) != null)
        // An uncached logo cannot be fetched while the host is down, which is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { IconCache.ensureLogo(ctx, url.replace("ETH", "XRP")) }
    }
}
