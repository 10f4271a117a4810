/*
 * Defers building the chart's year for a given instant and time zone until load is called.
 */
package hd.app.chart

import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

internal class YearLoader(private val chart: Chart, private val now: Instant, private val zone: ZoneId) {
  fun load(): Seasons.Year = Seasons.year(chart, now, zone)
}
