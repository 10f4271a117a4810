/*
 * The companion's of turns a CycleContext and the current clock into formatted dates, ages and a
 * stage label; fill then substitutes these into template placeholders, ignoring stage.
 */
package hd.app.chart

import hd.app.data.LifeCycles
import hd.app.screens.Formats
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/** Подстановки дат и сроков оппозиции Урана в текст. */
class UranusTime(
    val date: String, val age: String, val toChiron: String, val fromSaturn: String,
    val startYear: Int, val endYear: Int, val chironYear: Int, val left: String, val stage: String,
) {
    /**
     * Placeholders are replaced literally; any unknown placeholder stays in the text.
     */
    fun fill(text: String): String = text
        .replace("{дата_оппозиции}", date).replace("{возраст_оппозиции}", age)
        .replace("{до_хирона}", toChiron).replace("{от_сатурна}", fromSaturn)
        .replace("{год_начала}", startYear.toString()).replace("{год_конца}", endYear.toString())
        .replace("{год_хирона}", chironYear.toString()).replace("{осталось}", left)

    companion object {
        // Mean Gregorian year in days, converting Julian-day differences to years.
        private const val YEAR = 365.2425
        private const val TRANSITION = 3.5 // переходный период, лет

        /** Вычисляет подстановки из натальной карты и текущего момента. */
        fun of(ctx: CycleContext): UranusTime {
            // With no birth date, birth is taken as 42 × YEAR = 15340.185 days before the
            // opposition.
            val birthJd = ctx.natal.birthJd ?: (ctx.jd - 15340.185) // 42 года как приближение
            val now = Julian.of(Instant.now())
            // The end defaults to birth plus 50 years when the context has no until bound.
            val end = ctx.until?.jd ?: (birthJd + 50.0 * YEAR)
            // Any failure or empty result falls back to birth plus 29.5 years.
            val saturn = runCatching { LifeCycles.rare(ctx.natal, CycleKind.SATURN_RETURN).firstOrNull()?.jd }
                .getOrNull() ?: (birthJd + 29.5 * YEAR)
            // Stages split time at opposition minus 3.5 years, opposition, end minus 3.5 years and
            // end.
            val state = when {
                now < ctx.jd - TRANSITION * YEAR -> "before"
                now < ctx.jd -> "transition"
                now < end - TRANSITION * YEAR -> "inside"
                now < end -> "kiron"
                else -> "after"
            }
            fun yearOf(jd: Double) = Julian.toInstant(jd).atZone(ZoneId.systemDefault()).year
            fun years(n: Int): String {
                val word = when {
                    // Russian plural endings: 21 gives год, 23 gives года, and 12 and 25 give лет.
                    n % 100 in 11..14 -> "лет"
                    n % 10 == 1 -> "год"
                    n % 10 in 2..4 -> "года"
                    else -> "лет"
                }
                return "$n $word"
            }
            // Spans to Chiron and from Saturn are rounded, and the remaining time never shows less
            // than one year.
            return UranusTime(
                date = Julian.toInstant(ctx.jd).atZone(ZoneId.systemDefault()).format(Formats.date),
                age = years(((ctx.jd - birthJd) / YEAR).toInt()),                // возраст = полные годы
                toChiron = "около " + years(((end - ctx.jd) / YEAR).roundToInt()),
                fromSaturn = "около " + years(((ctx.jd - saturn) / YEAR).roundToInt()),
                startYear = yearOf(ctx.jd - TRANSITION * YEAR),
                endYear = yearOf(end - TRANSITION * YEAR),
                chironYear = yearOf(end),
                left = "около " + years(((end - now) / YEAR).roundToInt().coerceAtLeast(1)),
                stage = state,
            )
        }
    }
}
