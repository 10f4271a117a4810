/*
 * A drawing callback that passes its captured colors, season and type lists, plot, tap handler and
 * open set to drawYear, along with its DrawScope.
 */
package hd.app.chart

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Отрисовка графика года на холсте. */
internal class SeasonsTabLambda8(
    private val color: Long,
    private val seasons: List<*>,
    private val types: List<*>,
    private val plot: YearPlot,
    private val onTap: Function1<*, *>,
    private val open: Set<*>,
    private val mutedColor: Long,
) : (DrawScope) -> Unit {
  override fun invoke(it: DrawScope) {
    drawYear(color, seasons, types, plot, onTap, open, mutedColor, it)
  }
}
