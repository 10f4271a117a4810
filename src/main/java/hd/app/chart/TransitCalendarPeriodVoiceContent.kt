package hd.app.chart

import androidx.compose.runtime.Composable

import hd.app.data.WeatherTerm
import hd.engine.Center

import java.time.Instant

/** Period voice of one center for one period of the transit calendar. */
internal class TransitCalendarPeriodVoiceContent(
    private val center: Center,
    private val voiced: Map<Pair<Center, Instant>, WeatherTerm>,
    private val now: Instant,
) : @Composable (Period) -> Unit {
    @Composable
    override fun invoke(p: Period) {
        // Keyed by this center paired with the period start; a missing pair gives a null term.
        val term = voiced[(center to p.start)]
        return PeriodVoice(center, p, term, now)
    }
}
