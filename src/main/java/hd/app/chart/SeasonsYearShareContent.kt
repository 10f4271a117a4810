/*
 * Holds a chart, year, instant, zone and prepared season and type share lines, and renders them
 * through SeasonsYearShare when Content is composed.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

internal class SeasonsYearShareContent(private val chart: Chart, private val year: Seasons.Year, private val now: Instant, private val zone: ZoneId, private val seasons: List<ShareLine>, private val types: List<ShareLine>) {
  @Composable
  fun Content() {
    // Unlike the season card, the year here is non-null, so this call always runs.
    SeasonsYearShare(
          chart = chart, year = year, now
          = now, zone = zone, seasons
          = seasons, types = types
        )
  }
}
