/*
 * Bundles the same kinds of values as WeatherNowLambda16 into one callable object of a Composer
 * and an Int, but forwards them to composeLambda19.
 */
package hd.app.chart

import androidx.compose.runtime.Composer
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

/**
 * Each field is a read-only value, so repeated calls reuse the captured values.
 */
class WeatherNowLambda19(
	private val chart: Chart,
	private val list: List<*>,
	private val extras: WeatherExtras,
	private val instant: Instant,
	private val zoneId: ZoneId,
	private val start: Instant,
	private val end: Instant,
	private val title: String,
	private val content: (Any?) -> Any?,
	private val block: (Any?, Any?) -> Any?,
	private val count: Int,
	private val index: Int,
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        // The arguments keep constructor order, with the Composer and Int last, and the result of
        // composeLambda19 is returned unchanged.
        return composeLambda19(chart, list, extras, instant, zoneId, start, end, title, content, block, count, index, p1, p2)
    }
}
