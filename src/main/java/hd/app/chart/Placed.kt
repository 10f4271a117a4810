/*
 * Holds one scheme base together with its block, row and circle geometry.
 */
package hd.app.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class Placed(
    val base: SchemeBase,
    val block: Rect,
    val row: Rect,
    val circle: Offset,
)
