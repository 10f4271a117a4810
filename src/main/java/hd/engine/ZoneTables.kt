package hd.engine

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.time.Instant
import java.time.ZoneId
import java.time.zone.ZoneOffsetTransition
import java.util.zip.GZIPInputStream

/**
 * Строит [ZoneTable] по существующим в JDK правилам пояса.
 */
object ZoneTables {

    // Верхняя граница — фиксированная дата, а не "сейчас".
    val UNTIL: Instant = Instant.parse("2152-01-01T00:00:00Z")

    /**
     * Transitions before SINCE are not stored, so offsets[0] also covers all earlier time.
     */
    private val SINCE: Instant = Instant.parse("1700-01-01T00:00:00Z")

    fun of(zone: ZoneId): ZoneTable {
        val rules = zone.rules
        val transitions = ArrayList<Long>()
        // смещений всегда на одно больше, чем переходов (первое — до самого первого перехода)
        val offsets = ArrayList<Int>()
        var t = SINCE
        var trans: ZoneOffsetTransition? = rules.nextTransition(t)
        // смещение пояса от SINCE до момента первого перехода
        offsets += (trans?.offsetBefore ?: rules.getOffset(t)).totalSeconds
        // Transitions at or after UNTIL are dropped, so the last stored offset stays in force from
        // then on. A fixed bound makes repeated runs produce the same output.
        while (trans != null && trans.instant.isBefore(UNTIL)) {
            transitions += trans.instant.epochSecond
            offsets += trans.offsetAfter.totalSeconds
            t = trans.instant
            trans = rules.nextTransition(t)
        }
        return ZoneTable(transitions.toLongArray(), offsets.toIntArray())
    }

    // Минимальный JSON: массив переходов "t" и массив смещений "o".
    @Throws(IOException::class)
    fun json(table: ZoneTable): String =
        """{"t":[${table.transitions.joinToString(",")}],"o":[${table.offsets.joinToString(",")}]}"""

    /** Названия поясов из сжатого gzip справочника: строки до разделителя ".", без пустых. */
    @Throws(IOException::class)
    fun zonesOf(cities: File): List<String> =
        BufferedReader(InputStreamReader(GZIPInputStream(BufferedInputStream(FileInputStream(cities))), Charsets.UTF_8)).useLines { lines ->
            lines.takeWhile { it != "." }.filter { it.isNotBlank() }.toList()
        }
}
