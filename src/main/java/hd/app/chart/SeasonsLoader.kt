/*
 * Defers computing a chart's seasons at a fixed instant until load is called.
 */
package hd.app.chart

import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant

internal class SeasonsLoader(private val chart: Chart, private val now: Instant) {
  fun load(): List<Seasons.Season> = Seasons.of(chart, now)
}
