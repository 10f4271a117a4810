/*
 * Builds the text data for one solar-year reading of a chart. The companion's of places the
 * current moment among the design and birth dates and finds the current and next big cycles. It
 * then produces a summary line and a map of Russian slot values. fill uses those slots, so a
 * SolarTime from of must exist before any text is filled.
 */
package hd.app.chart

import hd.app.data.Engine
import hd.app.screens.Formats
import hd.engine.Julian
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal class SolarTime(
    val year: Int,
    val stage: String,
    val line: String,
    val big: BigCycle?,
    private val slots: Map<String, String>,
) {
    class BigCycle(val key: String, val suit: String)

    // Абзацы со слотом, у которого пустое значение, выпадают;
    // в остальном тексте слоты подставляются.
    fun fill(text: String): String {
        /**
         * Paragraphs are blocks split on a blank line. A paragraph is dropped if any placeholder
         * in it maps to an empty value, for example "{год_оси}" when no axis year was found.
         */
        val kept = text.split("\n\n").filter { piece ->
            slots.none { (key, value) -> value.isEmpty() && piece.contains("{$key}") }
        }
        /**
         * Replacement runs only over the kept text, and placeholders with no slot stay as written.
         */
        return slots.entries.fold(kept.joinToString("\n\n")) { draft, (key, value) ->
            draft.replace("{$key}", value)
        }
    }

    companion object {
        /**
         * Mean Gregorian year in days, used to step Julian day numbers by a year or half a year.
         */
        private const val YEAR = 365.2425
        private val MONTHS = listOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря",
        )

        fun of(ctx: CycleContext): SolarTime {
            val natal = ctx.natal
            val cycle = ctx.cycle
            // Без даты дизайна берётся день за 91 день до рождения.
            val birth = ctx.jd
            val design = cycle.designJd ?: (birth - 91.0)
            val now = Julian.of(Instant.now())
            // The stage depends on the current instant. With the default design date of birth −
            // 91, first lasts to birth + 182.6 days, second to birth + 274.2 and overlap to birth
            // + 365.2.
            val stage = when {
                now < design -> "before"
                now < birth -> "body"
                now < birth + YEAR / 2 -> "first"
                now < design + YEAR -> "second"
                now < birth + YEAR -> "overlap"
                else -> "past"
            }
            val year = localDate(birth).year
            // The pair's first element is used as the current big cycle and the second as the next
            // one, and either may be null.
            val bigCycles = solarBigCycles(natal, birth)
            val big = bigCycles.first
            val nextBig = bigCycles.second
            // The chart is computed again at the cycle's moment so that its profile lines can be
            // shown as the role.
            val bigNatal = big?.let { Engine.chart(Julian.toInstant(it.jd)) }
            val bigName = mapOf(
                "saturn" to "Цикл Сатурна",
                "uranus" to "Цикл оппозиции Урана",
                "chiron" to "Цикл Хирона",
            )
            val eventName = mapOf(
                "saturn" to "Возврат Сатурна",
                "uranus" to "Оппозиция Урана",
                "chiron" to "Возврат Хирона",
            )
            val eventGenitive = mapOf(
                "saturn" to "возврата Сатурна",
                "uranus" to "оппозиции Урана",
                "chiron" to "возврата Хирона",
            )
            val body = buildString {
                append("Соляр $year. Сторона жизни с ${date(design)}, сторона осознания с ${date(birth)}.")
                if (big != null && bigNatal != null) {
                    val label = bigName[big.key]
                    val personality = bigNatal.profile.personality
                    val designLine = bigNatal.profile.design
                    append(" $label, роль $personality/$designLine.")
                }
                if (nextBig != null) {
                    val nextEvent = eventName[nextBig.key]
                    val nextDate = date(nextBig.jd)
                    append(" $nextEvent $nextDate.")
                }
            }
            // Half a year after each side's start is the switch moment that the slots describe.
            val lifeSwitch = localDate(design + YEAR / 2)
            val awarenessSwitch = localDate(birth + YEAR / 2)
            val bigCycle = if (big != null && bigNatal != null) {
                val personality = bigNatal.profile.personality
                val designLine = bigNatal.profile.design
                BigCycle(big.key, "$personality-$designLine")
            } else null
            // Keys starting with до_ take the genitive month phrase and keys starting with в_ take
            // the prepositional one. A missing cycle, next date or axis year gives an empty
            // string, so fill drops that paragraph.
            val slots = mapOf(
                "год" to "$year",
                "дата_дизайна" to date(design),
                "день_рождения" to date(birth),
                "до_смены_жизни" to partOfMonth(lifeSwitch, true),
                "в_смену_жизни" to partOfMonth(lifeSwitch, false),
                "до_смены_осознания" to partOfMonth(awarenessSwitch, true),
                "в_смену_осознания" to partOfMonth(awarenessSwitch, false),
                "в_следующий_год" to partOfMonth(localDate(design + YEAR), false),
                "год_цикла" to (big?.let { localDate(it.jd).year.toString() } ?: ""),
                "большой_цикл" to (big?.let { eventGenitive[it.key] } ?: ""),
                "дата_следующего" to (nextBig?.let { date(it.jd) } ?: ""),
                "год_оси" to (solarAxisYear(natal, cycle, birth)?.toString() ?: ""),
            )
            return SolarTime(year, stage, body, bigCycle, slots)
        }

        /**
         * Both helpers convert in the system default zone, so dates near midnight can differ
         * between devices.
         */
        private fun localDate(jd: Double) = Julian.toInstant(jd).atZone(ZoneId.systemDefault()).toLocalDate()

        private fun date(jd: Double) = Julian.toInstant(jd).atZone(ZoneId.systemDefault()).format(Formats.date)

        // в начале / в середине / в конце
        private fun partOfMonth(day: LocalDate, genitive: Boolean): String {
            // Days 1–10 mean the start, 11–20 the middle and 21 onward the end. For example, 15
            // March with genitive gives "середины марта".
            val time = if (day.dayOfMonth <= 10) {
                if (genitive) "начала" else "начале"
            } else if (day.dayOfMonth <= 20) {
                if (genitive) "середины" else "середине"
            } else {
                if (genitive) "конца" else "конце"
            }
            return "$time ${MONTHS[day.monthValue - 1]}"
        }
    }
}
