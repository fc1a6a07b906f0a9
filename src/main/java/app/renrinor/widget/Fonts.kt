package app.renrinor.widget

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import app.renrinor.R

/** The widgets' bundled faces (res/font). */
object Fonts {
    fun bold(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.sfr_bold)

    fun regular(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.sfr_regular)

    /** Face for Arabic-script text (FA, AR). */
    fun persian(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.vazir_regular)
}
