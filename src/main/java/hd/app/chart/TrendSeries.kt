package hd.app.chart

import androidx.compose.ui.graphics.Color

/** A named, colored series of values. */
internal data class TrendSeries(val name: String, val color: Color, val values: List<Float>)
