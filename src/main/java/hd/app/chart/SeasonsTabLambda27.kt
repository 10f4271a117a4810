/*
 * A no-argument function object that passes its captured year, zone, chart, instant, share
 * callback and two text maps to onYearClick.
 */
package hd.app.chart

import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

/** Действие по нажатию на год: передаёт захваченные значения обработчику из SeasonsTab. */
internal class SeasonsTabLambda27(
    private val year: Seasons.Year,
    private val zone: ZoneId,
    private val chart: Chart,
    private val now: Instant,
    private val onShare: Function3<*, *, *, *>,
    private val seasonTexts: Map<*, *>,
    private val typeTexts: Map<*, *>,
) : () -> Unit {
  override fun invoke() {
    // Nothing is recomputed here; every call uses the values fixed at construction.
    onYearClick(year, zone, chart, now, onShare, seasonTexts, typeTexts)
  }
}
