package hd.app.chart

import androidx.compose.runtime.Composable

import hd.app.data.TransitSpan
import hd.app.data.WeatherTerm
import hd.engine.Chart

import java.time.Instant

/** Bridge voice for one period of the transit calendar. */
internal class TransitCalendarBridgeContent(
    private val chart: Chart,
    private val bridgeVoiced: Map<Instant, WeatherTerm>,
    private val all: List<TransitSpan>,
    private val now: Instant,
) : @Composable (Period) -> Unit {
    @Composable
    override fun invoke(p: Period) {
        // Looked up by period start; with no entry the term is null and still passed on.
        val term = bridgeVoiced[p.start]
        return BridgeVoice(chart, p, term, all, now)
    }
}
