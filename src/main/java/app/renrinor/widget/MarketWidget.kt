/*
 * Builds the shared pieces of a Glance home-screen widget: theme-dependent colors, a layered card
 * image, placeholder skeleton layouts, a centered message and the tap intent. Each color helper
 * maps a WidgetTheme to a ColorProvider. SYSTEM uses a color resource, while LIGHT and DARK use
 * fixed ARGB values. CardImage draws a content bitmap under an ink bitmap tinted for the theme, so
 * one pair of drawables serves every theme. The skeletons draw rounded blocks in the skeleton
 * color and use weighted spacers to push parts to the row and column edges.
 */
package app.renrinor.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.renrinor.MainActivity
import app.renrinor.R

/**
 * The string passed to stringPreferencesKey is the stored key name, so renaming one stops the
 * widget from reading values saved under the old name.
 */
internal val KEY_PAYLOAD = stringPreferencesKey("payload")
internal val KEY_ERROR = stringPreferencesKey("error")
val KEY_CODE = stringPreferencesKey("code")
val KEY_QUOTE = stringPreferencesKey("quote")
val KEY_LINES = stringPreferencesKey("lines")
val KEY_LANG = stringPreferencesKey("lang")
val KEY_THEME = stringPreferencesKey("theme")

/** Background of the card for [theme]. */
internal fun cardProvider(theme: WidgetTheme) = when (theme) {
    // Only SYSTEM reads from resources (widget_card). The other three color helpers below follow
    // the same resource-versus-fixed split.
    WidgetTheme.SYSTEM -> ColorProvider(R.color.widget_card)
    WidgetTheme.LIGHT -> ColorProvider(Color(0xFFFFFFFF))
    WidgetTheme.DARK -> ColorProvider(Color(0xFF1C1C1E))
}

/** Main foreground color, applied to the ink layer. */
private fun inkProvider(theme: WidgetTheme) = when (theme) {
    WidgetTheme.SYSTEM -> ColorProvider(R.color.widget_ink)
    WidgetTheme.LIGHT -> ColorProvider(Color(0xFF111418))
    WidgetTheme.DARK -> ColorProvider(Color(0xFFFFFFFF))
}

/** Secondary text color. */
private fun mutedProvider(theme: WidgetTheme) = when (theme) {
    WidgetTheme.SYSTEM -> ColorProvider(R.color.widget_muted)
    WidgetTheme.LIGHT -> ColorProvider(Color(0xFF9AA1AC))
    WidgetTheme.DARK -> ColorProvider(Color(0xFF8E8E93))
}

/** Skeleton block color, tuned for the variant's background. */
private fun skeletonProvider(theme: WidgetTheme) = when (theme) {
    WidgetTheme.SYSTEM -> ColorProvider(R.color.widget_skeleton)
    WidgetTheme.LIGHT -> ColorProvider(Color(0xFFECEEF1))
    WidgetTheme.DARK -> ColorProvider(Color(0xFF2C2C2E))
}

/** The card as the layer sandwich — see [CardLayers]. */
@Composable
internal fun CardImage(
    layers: CardLayers,
    theme: WidgetTheme,
    modifier: GlanceModifier,
    radius: Dp,
    contentDescription: String,
) {
    // The Box supplies the card background and clips to the radius. Children are drawn in order,
    // so the ink image lands on top of the content image.
    Box(modifier = modifier.background(cardProvider(theme)).cornerRadius(radius)) {
        // FillBounds stretches the bitmap to the box without keeping its aspect ratio, so the
        // layer bitmaps line up only if they share one size. This layer carries the accessibility
        // description for the whole card.
        Image(
            provider = ImageProvider(layers.content),
            contentDescription = contentDescription,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The tint replaces the ink layer's colors with the theme foreground. A null description
        // keeps screen readers from announcing the card twice.
        Image(
            provider = ImageProvider(layers.ink),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(inkProvider(theme)),
        )
    }
}

/**
 * Opens the app root; with a [code], carries `token-info-<code>` in the
 * start-params of the router URL.
 */
internal fun launchIntent(context: Context, code: String?): Intent {
    // With a null code no data URI is set and the activity opens at its root. With code "abc" the
    // URI ends in start-params=token-info-abc.
    val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        if (code != null) {
            data = Uri.parse("swallet://twa-router?start-params=token-info-$code")
        }
    }
    return intent
}

// ——— Skeleton building blocks ———

@Composable
private fun bar(theme: WidgetTheme, width: Dp, height: Dp) {
    // A corner radius of half the height makes the bar a pill, for example 11.dp tall gives 5.5.dp
    // rounded ends. The empty content lambda leaves only the filled background.
    Box(
        modifier = GlanceModifier.width(width).height(height)
            .cornerRadius(height / 2)
            .background(skeletonProvider(theme)),
    ) {}
}

@Composable
internal fun SkeletonColumn(theme: WidgetTheme, count: Int) {
    // Draws count placeholder rows, each padded 10.dp above and below. A count of zero leaves an
    // empty column.
    Column(modifier = GlanceModifier.fillMaxSize()) {
        repeat(count) {
            Column(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A 24.dp square with a 12.dp radius renders as a circle.
                    Box(
                        modifier = GlanceModifier.width(24.dp).height(24.dp).cornerRadius(12.dp)
                            .background(skeletonProvider(theme)),
                    ) {}
                    // The weighted spacer takes the leftover width, pushing the next bar to the
                    // right edge.
                    Spacer(modifier = GlanceModifier.defaultWeight())
                    bar(theme, 40.dp, 11.dp)
                }
                Spacer(modifier = GlanceModifier.height(5.dp))
                // The second row pairs a short bar on the left with a longer one on the right,
                // separated by a weighted spacer.
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    bar(theme, 54.dp, 16.dp)
                    Spacer(modifier = GlanceModifier.defaultWeight())
                    bar(theme, 80.dp, 16.dp)
                }
            }
        }
    }
}

@Composable
internal fun SkeletonHero(theme: WidgetTheme) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A 44.dp circle, rounded by half its size, with two right-aligned bars beside it.
            Box(
                modifier = GlanceModifier.width(44.dp).height(44.dp).cornerRadius(22.dp)
                    .background(skeletonProvider(theme)),
            ) {}
            Spacer(modifier = GlanceModifier.defaultWeight())
            Column(horizontalAlignment = Alignment.End) {
                bar(theme, 70.dp, 14.dp)
                Spacer(modifier = GlanceModifier.height(6.dp))
                bar(theme, 40.dp, 11.dp)
            }
        }
        // Pushed to the bottom.
        Spacer(modifier = GlanceModifier.defaultWeight())
        // These two bars sit at the bottom because the weighted spacer above takes all spare
        // height.
        bar(theme, 50.dp, 13.dp)
        Spacer(modifier = GlanceModifier.height(8.dp))
        bar(theme, 150.dp, 30.dp)
    }
}

@Composable
internal fun SkeletonChart(theme: WidgetTheme) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A 30.dp circle, a left title bar, and a smaller bar pushed right by the weighted
            // spacer.
            Box(
                modifier = GlanceModifier.width(30.dp).height(30.dp).cornerRadius(15.dp)
                    .background(skeletonProvider(theme)),
            ) {}
            Spacer(modifier = GlanceModifier.width(10.dp))
            bar(theme, 90.dp, 16.dp)
            Spacer(modifier = GlanceModifier.defaultWeight())
            bar(theme, 64.dp, 13.dp)
        }
        Spacer(modifier = GlanceModifier.height(14.dp))
        bar(theme, 150.dp, 30.dp)
        Spacer(modifier = GlanceModifier.height(8.dp))
        bar(theme, 70.dp, 13.dp)
        // The chart block, pinned to the bottom.
        Spacer(modifier = GlanceModifier.defaultWeight())
        // Full-width 48.dp block standing in for the chart area.
        Box(
            modifier = GlanceModifier.fillMaxWidth().height(48.dp).cornerRadius(12.dp)
                .background(skeletonProvider(theme)),
        ) {}
    }
}

@Composable
internal fun CenterText(theme: WidgetTheme, text: String) {
    Box(
        modifier = GlanceModifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The message uses the muted color at 14.sp, centered both ways in the available space.
        Text(text = text, style = TextStyle(color = mutedProvider(theme), fontSize = 14.sp))
    }
}
