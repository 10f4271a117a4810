/*
 * A row of labelled, coloured periods, identified by id and optionally tied to a center.
 */
package hd.app.chart

import androidx.compose.ui.graphics.Color
import hd.engine.Center

internal class PairRow(
    val id: String,
    val label: String,
    val color: Color,
    val periods: List<Period>,
    val center: Center? = null,
)
