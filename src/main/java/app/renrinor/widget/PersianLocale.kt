package app.renrinor.widget

import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.icu.util.ULocale
import java.util.Date

/** FA axis labels: Solar Hijri dates and times in Persian digits. */
object PersianLocale {
    private val locale = ULocale("fa_IR@calendar=persian")

    /** Day and month name, e.g. "۲۵ آذر". */
    fun monthDay(date: Date): String = format("d MMMM", date)

    /** Time of day, e.g. "۱۴:۰۵". */
    fun clock(date: Date): String = format("HH:mm", date)

    private fun format(pattern: String, date: Date): String =
        SimpleDateFormat(pattern, locale).apply { calendar = Calendar.getInstance(locale) }
            .format(date).map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
}
