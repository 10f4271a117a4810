package hd.app.chart

import androidx.compose.ui.graphics.Color
import hd.app.data.Seasons

/** Цвет, прозрачность и сезонный узор отрисовки. */
internal data class Look(val color: Color, val alpha: Float, val season: Seasons.Pattern?)
