package hd.app.chart

import hd.app.data.PortalWeek
import hd.engine.Chart
import hd.engine.DreamChart
import java.time.LocalDate
import java.time.ZoneId

/** Nächte der Woche ab heute für dieses Chart; null bei Fehler */
internal class PortalTabWeek(
    private val dream: DreamChart,
    private val today: LocalDate,
    private val zone: ZoneId,
    private val waking: Chart?,
) {
    suspend operator fun invoke(): List<PortalWeek.Night>? = runCatching {
        // Any exception thrown by PortalWeek.week yields null, so callers must handle a missing
        // week.
        PortalWeek.week(dream, today, zone, waking = waking)
    }.getOrNull()
}
