package app.renrinor.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base receiver of the three market widgets. On update Glance draws the instances (skeleton or
 * last data), then each is refreshed from the market API and redrawn; a failed refresh starts
 * the [WidgetRetry] ladder for [kind].
 */
abstract class BaseMarketReceiver : GlanceAppWidgetReceiver() {
    abstract val kind: WidgetKind

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetThemeWatcher.register(context)
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val manager = GlanceAppWidgetManager(app)
            val ok = appWidgetIds.map { id ->
                val glanceId = manager.getGlanceIdBy(id)
                MarketWidgetWork.refreshKind(app, glanceId, kind).also { glanceAppWidget.update(app, glanceId) }
            }.all { it }
            if (!ok) WidgetRetry.schedule(app, kind)
        }
    }
}
