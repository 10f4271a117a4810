/*
 * Colour set SchemePainter draws with, from accents to background.
 */
package hd.app.chart

import androidx.compose.ui.graphics.Color

internal class SchemeColors(
    val accent: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val background: Color,
)
