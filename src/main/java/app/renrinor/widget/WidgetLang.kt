/*
 * Describes each widget display language by code, native name, text direction and locale, and
 * derives the typeface, currency label and chart axis labels from it. FA and AR share the Persian
 * typeface and use spelled-out currency words. Other languages get no custom typeface. Codes that
 * are null or unknown resolve to FA.
 */
package app.renrinor.widget

import android.content.Context
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Widget display languages. FA and AR use Arabic script and the Persian typeface.
 */
enum class WidgetLang(val code: String, val nativeName: String, val rtl: Boolean, val locale: Locale) {
    EN("en", "English", false, Locale.US),
    FA("fa", "فارسی", true, Locale("fa")),
    AR("ar", "العربية", true, Locale("ar")),
    RU("ru", "Русский", false, Locale("ru")),
    ZH("zh", "中文", false, Locale.CHINESE);

    val arabicScript: Boolean get() = this == FA || this == AR

    fun scriptTypeface(context: Context): Typeface? =
        if (arabicScript) Fonts.persian(context) else null

    /**
     * Arabic-script languages show a word for IRT and another for any other quote; the rest show
     * "$" only for USDT and an empty label otherwise.
     */
    fun currencyLabel(quote: Currency): String = when {
        arabicScript && quote == Currency.IRT -> "تومان"
        arabicScript -> "دلار"
        quote == Currency.USDT -> "$"
        else -> ""
    }

    fun axisLabel(date: Date, asDate: Boolean): String = when (this) {
        FA -> if (asDate) PersianLocale.monthDay(date) else PersianLocale.clock(date)
        // Only EN uppercases its output, so month abbreviations read like "MAR 05"; AR, RU and ZH
        // format with their own locale, and FA uses PersianLocale.
        EN -> SimpleDateFormat(if (asDate) "MMM dd" else "HH:mm", locale).format(date).uppercase(locale)
        else -> SimpleDateFormat(if (asDate) "MMM dd" else "HH:mm", locale).format(date)
    }

    companion object {
        fun from(code: String?): WidgetLang = entries.firstOrNull { it.code == code } ?: FA
    }
}
