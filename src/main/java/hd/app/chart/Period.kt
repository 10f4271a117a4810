/*
 * Holds a time span and the channels listed for it.
 */
package hd.app.chart

import java.time.Instant

class Period(
    val start: Instant,
    val end: Instant,
    val channels: List<PeriodChannel>
)
