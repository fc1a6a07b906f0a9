/*
 * Turns a stored theme code into a widget theme and decides whether it is dark; only SYSTEM reads
 * the device's night mode.
 */
package app.renrinor.widget

import android.content.Context
import android.content.res.Configuration

enum class WidgetTheme(val code: String, val displayName: String) {
    SYSTEM("system", "همانند سیستم"),
    LIGHT("light", "روشن"),
    DARK("dark", "تیره");

    fun isDark(context: Context): Boolean = when (this) {
        // The mask keeps only the night bits of uiMode, so other mode flags don't affect the
        // result.
        SYSTEM -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * A null or unknown code falls back to SYSTEM.
         */
        fun from(code: String?): WidgetTheme = entries.firstOrNull { it.code == code } ?: SYSTEM
    }
}
