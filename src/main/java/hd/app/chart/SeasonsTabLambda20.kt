/*
 * A no-argument function object that forwards its captured season-tap values to onSeasonClick on
 * each invoke.
 */
package hd.app.chart

import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

/** Действие по нажатию на сезон: передаёт захваченные значения обработчику из SeasonsTab. */
internal class SeasonsTabLambda20(
    private val texts: Map<*, *>,
    private val pattern: Seasons.Pattern,
    private val chart: Chart,
    private val onShare: Function3<*, *, *, *>,
    private val year: Seasons.Year,
    private val season: Seasons.Season,
    private val now: Instant,
    private val zone: ZoneId,
) : () -> Unit {
  override fun invoke() {
    // onShare is star-projected as Function3, so it cannot be called with real arguments here,
    // only passed on.
    onSeasonClick(texts, pattern, chart, onShare, year, season, now, zone)
  }
}
