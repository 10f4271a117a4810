/*
 * Suspend wrapper around PortalWeek.nextWeak that yields a night and its closure, or null when the
 * call throws.
 */
package hd.app.chart

import hd.app.data.PortalWeek
import hd.engine.Chart
import hd.engine.DreamChart
import java.time.LocalDate
import java.time.ZoneId

/** Nächste schwache Phase nach den bereits berechneten Nächten; null bei Fehler */
internal class PortalTabNext(
    private val dream: DreamChart,
    private val waking: Chart,
    private val today: LocalDate,
    private val nights: List<PortalWeek.Night>,
    private val zone: ZoneId,
) {
    suspend operator fun invoke(): Pair<PortalWeek.Night, PortalWeek.Closure>? = runCatching {
        // The start date skips one day per computed night, so with 7 nights from today the search
        // starts at today plus 7.
        PortalWeek.nextWeak(
            dream, waking, today.plusDays(nights.size.toLong()), zone,
        )
    }.getOrNull()
}
