package hd.app.chart

import hd.app.data.LongWeather
import hd.app.data.SkyLines
import hd.app.data.TransitWeek
import hd.engine.Chart

import java.time.Instant

/** Loads the spans of the week before [from], the slow weather, the sky lines and the long visits. */
internal suspend fun transitCalendarExtras(chart: Chart, from: Instant, to: Instant): WeatherExtras {
    // 604800 seconds = one week
    val spans = TransitWeek.spans(chart, from.minusSeconds(604800L), from)
    val slow = TransitWeek.slow(chart, Instant.now())
    // Starts a week before [from] so the sky lines cover the earlier spans too.
    val lines = SkyLines.of(from.minusSeconds(604800L), to)
    // Like slow weather, this uses the current time, not [from].
    val visits = LongWeather.of(chart, Instant.now())
    return WeatherExtras(spans, slow, lines, visits)
}
