package app.renrinor.widget

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

private const val TAG = "MARKET_WIDGET"

/**
 * Retry ladder for failed widget refreshes.
 *
 * Ladder offsets: 0 s, 5 s, 30 s, 60 s, 300 s (5 min). After exhaustion we stop
 * scheduling rapid retries and rely on the periodic tick (MarketWidgetWork).
 *
 * Each retry is a [OneTimeWorkRequest] with `initialDelay`, requiring NetworkType.CONNECTED,
 * enqueued with a per-kind unique key + REPLACE so a fresh failure re-seeds the ladder
 * instead of stacking duplicates.
 */
object WidgetRetry {
    private val DELAYS_SEC = longArrayOf(0, 5, 30, 60, 300)

    private const val DATA_KIND = "kind"
    private const val DATA_ATTEMPT = "attempt"

    /** Schedule the next retry for [kind] if there are attempts left on the ladder. */
    fun schedule(context: Context, kind: WidgetKind, attempt: Int = 0) {
        // Attempt 5 or higher schedules nothing.
        if (attempt >= DELAYS_SEC.size) {
            Log.w(TAG, "retry ladder exhausted for $kind; next periodic tick will refetch")
            return
        }
        // The attempt number indexes the ladder directly: attempt 0 fires at once, attempt 2 waits
        // 30 s, attempt 4 waits 300 s.
        val delaySeconds = DELAYS_SEC[attempt]
        Log.i(TAG, "scheduling $kind retry #$attempt in ${delaySeconds}s")

        val input = Data.Builder()
            .put(DATA_KIND, kind.name)
            .put(DATA_ATTEMPT, attempt)
            .build()

        val request = OneTimeWorkRequest.Builder(RetryWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setInputData(input)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "widget-retry-${kind.name}",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    class RetryWorker(
        context: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // A missing or unrecognised kind ends as success, so input that cannot be acted on is
            // never re-run.
            val kindName = inputData.getString(DATA_KIND) ?: return Result.success()
            val kind = WidgetKind.entries.find { it.name == kindName } ?: return Result.success()
            val attempt = inputData.getInt(DATA_ATTEMPT, 0)
            val widget = kind.widget()
            val mgr = GlanceAppWidgetManager(applicationContext)
            // Only instances flagged with an error are refetched; healthy instances of the same
            // kind are left alone.
            val ids = mgr.getGlanceIds(widget::class.java)
                .filter { MarketWidgetWork.hasError(applicationContext, it) }
            if (ids.isEmpty()) {
                // Recovery happened between schedule + fire; nothing to do.
                return Result.success()
            }
            Log.i(TAG, "$kind retry #$attempt: refetching ${ids.size} instance(s)")
            // Refresh every instance before checking whether all succeeded.
            val okAll = ids.map { MarketWidgetWork.refreshKind(applicationContext, it, kind) }.all { it }
            // Redraw regardless of outcome so each instance shows its new success or error state.
            widget.updateAll(applicationContext)
            // One failed instance moves the whole kind to the next rung.
            if (!okAll) schedule(applicationContext, kind, attempt + 1)
            // Always success: retries come from the ladder above, not from WorkManager's own
            // backoff.
            return Result.success()
        }
    }
}
