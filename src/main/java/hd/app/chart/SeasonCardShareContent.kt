/*
 * Holds a chart, season, optional year, quote, instant and zone, and renders them with SeasonShare
 * when Content is composed.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.Seasons
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

internal class SeasonCardShareContent(private val chart: Chart, private val year: Seasons.Year?, private val season: Seasons.Season, private val quote: String?, private val now: Instant, private val zone: ZoneId) {
  @Composable
  fun Content() {
    // With a null year Content returns before calling SeasonShare, so nothing is composed.
    SeasonShare(
          chart = chart, year = year ?: return, season
          = season, quote = quote, now
          = now, zone = zone
        )
  }
}
