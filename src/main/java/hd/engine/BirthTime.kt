/*
 * Turns a local birth date-time in a time zone into a BirthMoment, sorted by how many offsets the
 * zone allows at that local time. One offset gives EXACT, two (an overlap) give AMBIGUOUS with the
 * second offset's moment as the only alternative, and none (a gap) gives SKIPPED. The String
 * overload parses the zone ID and delegates.
 */
package hd.engine

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.zone.ZoneRulesProvider

object BirthTime {
    /** Версия БД `tzdata`, по которой сейчас переводится время. */
    val tzdataVersion: String
        get() = ZoneRulesProvider.getVersions("Europe/Moscow").lastEntry()!!.key

    fun resolve(zoneId: String, local: LocalDateTime): BirthMoment =
        resolve(ZoneId.of(zoneId), local)

    fun resolve(zone: ZoneId, local: LocalDateTime): BirthMoment {
        val rules = zone.rules
        val valid = rules.getValidOffsets(local)
        // The size of the valid-offset list picks the case: 1 means normal time, 2 means an
        // overlap, and 0 means a gap.
        return when (valid.size) {
            1 -> BirthMoment(local.toInstant(valid[0]), valid[0], TimeResolution.EXACT)
            // The main moment uses valid[0]. The alternative uses valid[1], and both carry
            // AMBIGUOUS, so isCertain is false for each.
            2 -> BirthMoment(
                instant = local.toInstant(valid[0]),
                offset = valid[0],
                resolution = TimeResolution.AMBIGUOUS,
                alternatives = listOf(BirthMoment(local.toInstant(valid[1]), valid[1], TimeResolution.AMBIGUOUS)),
            )
            else -> {
                // разрыв при переводе вперёд: такого местного времени нет,
                // берём момент перехода со смещением после него
                val gap = rules.getTransition(local)
                // For example, 02:30 in a 02:00→03:00 spring-forward gap becomes the transition
                // instant, which reads as 03:00 at the later offset. The reported local time
                // therefore moves forward.
                BirthMoment(gap.instant, gap.offsetAfter, TimeResolution.SKIPPED)
            }
        }
    }
}
