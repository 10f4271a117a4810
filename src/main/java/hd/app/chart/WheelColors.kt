package hd.app.chart

import androidx.compose.ui.graphics.Color

/**
 * The colors the wheel draws with outside its fixed palette: text, the muted
 * and faint rings, the outline, the design and personality tints, the inverse
 * color and the sun.
 */
internal class WheelColors(
    val text: Color,
    val muted: Color,
    val faint: Color,
    val outline: Color,
    /** Design-layer tint. */
    val design: Color,
    /** Personality-layer tint. */
    val personality: Color,
    val inverse: Color,
    val sun: Color,
)
