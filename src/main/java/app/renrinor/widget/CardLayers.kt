package app.renrinor.widget

import android.graphics.Bitmap

/**
 * A rendered card: [ink] is drawn in white and tinted with the theme's ink colour by CardImage;
 * [content] keeps its own colours (logos, chart, change).
 */
class CardLayers(val ink: Bitmap, val content: Bitmap)
