/*
 * Bundles a chart, a list, extras, a TransitSpan with a further list, a time and zone, a title,
 * one callback and an index into one object callable with a Composer and an Int.
 */
package hd.app.chart

import androidx.compose.runtime.Composer
import hd.app.data.TransitSpan
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

/**
 * Unlike the other two, this holds no start or end instant, no two-argument callback and no count.
 */
class WeatherNowLambda7(
	private val chart: Chart,
	private val list: List<*>,
	private val extras: WeatherExtras,
	private val span: TransitSpan,
	private val spans: List<*>,
	private val instant: Instant,
	private val zoneId: ZoneId,
	private val title: String,
	private val content: (Any?) -> Any?,
	private val index: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // The ten stored values go first, in constructor order, then both call arguments;
        // composeLambda7's result is returned directly.
        return composeLambda7(chart, list, extras, span, spans, instant, zoneId, title, content, index, p1, p2)
    }
}
