package app.renrinor.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Watches Android system theme (night mode) changes and refreshes app widgets.
 *
 * Two paths are covered:
 *  - A context-registered receiver for `CONFIGURATION_CHANGED` catches theme
 *    flips while the process is alive.
 *  - On [register], the persisted night mode is compared against the current
 *    one to catch theme flips that happened while the process was stopped.
 *
 * [register] is idempotent.
 */
internal object WidgetThemeWatcher {
  private const val TAG = "MARKET_WIDGET"
  private const val PREF = "widget_theme_watcher"
  private const val KEY_NIGHT_MODE = "last_night_mode"

  private var registered = false

  /**
   * Install the theme-change observer.
   * Idempotent - only the first call has an effect.
   *
   * If a night mode was persisted on an earlier run and differs from the
   * current one, the theme changed while we weren't running and the widgets
   * are refreshed. The current night mode is then stored as the baseline.
   */
  fun register(context: Context) {
    if (registered) return
    // The flag is set first, so repeated calls never add a second receiver.
    registered = true

    // The application context is used for the preferences and the receiver, so registration
    // outlives the caller.
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    val currentNightMode = nightMode(app)

    // Restart-detect: if the persisted night mode differs from the baseline
    // seen on the previous run, the system flipped the theme while we were
    // dead - we missed the change, so refresh now.
    if (prefs.contains(KEY_NIGHT_MODE)) {
      val persistedNightMode = prefs.getInt(KEY_NIGHT_MODE, currentNightMode)
      if (persistedNightMode != currentNightMode) {
        Log.d(TAG, "system theme changed while stopped -> refreshing widgets")
        refreshAll(app)
      }
    }

    // Store the current night mode as the new baseline.
    prefs.edit().putInt(KEY_NIGHT_MODE, currentNightMode).apply()

    // Every later configuration change is compared against the stored baseline.
    val observer =
        object : BroadcastReceiver() {
          override fun onReceive(
            ctx: Context,
            intent: Intent,
          ) {
            val mode = nightMode(ctx)
            // If the key is missing, the default equals the current mode and nothing refreshes.
            val last = prefs.getInt(KEY_NIGHT_MODE, mode)
            if (mode == last) {
              // Orientation / locale / input mode event, not a theme change.
              return
            }
            // The baseline is written before refreshing, so later broadcasts compare against the
            // new mode.
            prefs.edit().putInt(KEY_NIGHT_MODE, mode).apply()
            Log.d(TAG, "system theme changed -> refreshing widgets")
            refreshAll(ctx.applicationContext)
          }
        }

    // CONFIGURATION_CHANGED is only delivered to context-registered receivers.
    // RECEIVER_NOT_EXPORTED: only the system sends it.
    ContextCompat.registerReceiver(
      app,
      observer,
      IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
  }

  /**
   * Keeps only the night bits of uiMode, e.g. 0x21 (normal type plus night yes) masked with 0x30
   * gives 0x20; other uiMode bits never count as a theme change.
   */
  fun nightMode(context: Context): Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

  fun refreshAll(context: Context) {
    // updateAll redraws each widget with the resources (-> day/night
    // variant) that are globally in effect now.
    CoroutineScope(Dispatchers.IO).launch {
      // Each widget updates in its own runCatching, so a failure in one still lets the remaining
      // widgets refresh.
      runCatching { MarketListWidget().updateAll(context) }
      runCatching { CoinHeroWidget().updateAll(context) }
      runCatching { CoinChartWidget().updateAll(context) }
    }
  }
}
