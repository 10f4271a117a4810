/*
 * Derives dates, ages, years and spans, worded with Russian year forms, around a Saturn return and
 * the opposition that follows it. It then substitutes them into braced placeholders of a text.
 * `of` reads the return date from the cycle context and falls back to estimates when the birth,
 * opposition or Chiron dates are absent. It also fixes the current stage against the wall clock.
 * `fill` only replaces strings.
 */
package hd.app.chart

import hd.app.data.LifeCycles
import hd.app.screens.Formats
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/** Сроки вокруг возврата Сатурна для подстановки в текст. */
internal class SaturnTime(
    val date: String,  // дата Сатурн-возврата
    val ageAtReturn: String,  // возраст на нём
    val toOpposition: String,  // сколько от возврата до оппозиции
    val oppositionYear: Int,  // когда это
    val startYear: Int,  // начало окна
    val endYear: Int,  // конец окна
    val left: String,  // сколько осталось до оппозиции
    val half: String,  // половина пути от возврата до оппозиции
    val middleYear: Int,  // когда середина
    val stage: String,  // текущая фаза
) {
    /** Подставляет значения в плейсхолдеры текста. */
    fun fill(text: String): String =
        text
            .replace("{до_оппозиции}", toOpposition)
            .replace("{год_оппозиции}", oppositionYear.toString())
            .replace("{дата_возврата}", date)
            .replace("{возраст_возврата}", ageAtReturn)
            .replace("{год_начала}", startYear.toString())
            .replace("{год_конца}", endYear.toString())
            .replace("{осталось}", left)
            .replace("{половина}", half)
            .replace("{год_середины}", middleYear.toString())

    companion object {
        // Mean Gregorian year length in days, used to turn Julian-day differences into years.
        private const val YEAR = 365.2425

        // Полуширина переходного окна вокруг возврата, в годах.
        private const val TRANSITION = 3.5

        fun of(ctx: CycleContext): SaturnTime {
            // Without a birth date, birth is assumed 29.5 years before the return, so the age
            // comes out as 29.
            val birthJd = ctx.natal.birthJd ?: (ctx.jd - 29.5 * YEAR)
            val now = Julian.of(Instant.now())
            val opposition = ctx.until?.jd ?: (birthJd + 42.0 * YEAR)
            val chiron = runCatching { LifeCycles.rare(ctx.natal, CycleKind.CHIRON_RETURN).firstOrNull()?.jd }
                .getOrNull() ?: (birthJd + 50.0 * YEAR)
            val stage = when {
                // Stages are checked in order; with TRANSITION 3.5, for example, two years after
                // the return still counts as transition.
                now < ctx.jd - TRANSITION * YEAR -> "before"
                now < ctx.jd + TRANSITION * YEAR -> "transition"
                now < opposition -> "inside"
                now < chiron -> "after"
                else -> "late"
            }
            fun yearOf(jd: Double) = Julian.toInstant(jd).atZone(ZoneId.systemDefault()).year
            // Left is clamped to at least 1, so a passed opposition still reads «около 1 год». The
            // age truncates, while the other spans round.
            return SaturnTime(
                date = Julian.toInstant(ctx.jd).atZone(ZoneId.systemDefault()).format(Formats.date),
                ageAtReturn = years(((ctx.jd - birthJd) / YEAR).toInt()),
                toOpposition = "около ${years(((opposition - ctx.jd) / YEAR).roundToInt())}",
                oppositionYear = yearOf(opposition),
                startYear = yearOf(ctx.jd - TRANSITION * YEAR),
                endYear = yearOf(ctx.jd + TRANSITION * YEAR),
                left = "около ${years(((opposition - now) / YEAR).roundToInt().coerceAtLeast(1))}",
                half = "около ${years(((opposition - ctx.jd) / 2.0 / YEAR).roundToInt())}",
                middleYear = yearOf((ctx.jd + opposition) / 2.0),
                stage = stage,
            )
        }

        // Число с согласованным словом «год/года/лет».
        private fun years(n: Int): String {
            // The 11–14 endings take лет before the last-digit rules apply, so 21 gives год, 22
            // gives года and 12 gives лет.
            val word = when {
                n % 100 in 11..14 -> "лет"
                n % 10 == 1 -> "год"
                n % 10 in 2..4 -> "года"
                else -> "лет"
            }
            return "$n $word"
        }
    }
}
