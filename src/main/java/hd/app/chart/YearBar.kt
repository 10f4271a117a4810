package hd.app.chart

import androidx.compose.ui.graphics.Color
import hd.app.data.Seasons

/**
 * A band from [a] to [b] drawn in [color] at [alpha], with an optional [season].
 */
class YearBar(val a: Double, val b: Double, val color: Color, val alpha: Float, val season: Seasons.Pattern?)
