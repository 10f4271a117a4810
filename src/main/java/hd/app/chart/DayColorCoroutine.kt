/*
 * Builds the sky color windows for the local calendar day that contains a given instant.
 */
package hd.app.chart

import hd.app.data.SkyColor
import hd.app.data.SkyWindow

import java.time.Instant
import java.time.ZoneId

internal class DayColorCoroutine(private val now: Instant, private val zone: ZoneId?) {
  operator fun invoke(): List<SkyWindow> {
    // The zone must be non-null, since atZone rejects null before the later !! runs.
    val date = now.atZone(zone).toLocalDate()
    return SkyColor.day(date, zone!!)
  }
}
