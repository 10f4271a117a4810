/*
 * Holds one donut chart segment: its name, color and share.
 */
package hd.app.chart

import androidx.compose.ui.graphics.Color

data class DonutSlice(
    val name: String,
    val color: Color,
    val share: Float
)
