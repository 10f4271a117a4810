/*
 * Derives Chiron-cycle dates, ages and a stage label from a CycleContext, then substitutes them
 * into Russian text placeholders. of() measures key points in Julian days around ctx.jd and
 * compares the current moment with them.
 */
package hd.app.chart

import hd.app.data.LifeCycles
import hd.app.screens.Formats
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Даты и возраст для текста о Хироне: этап, на котором сейчас человек,
 * и годы ключевых точек цикла.
 */
internal class ChironTime(
    val date: String, val age: String, val startYear: Int, val doorYear: Int, val middleYear: Int, val uranusYear: Int, val saturnYear: Int, val left: String, val stage: String
) {
    /** Подстановка значений в плейсхолдеры фразы. */
    fun fill(text: String): String = text.replace("{дата_хирона}", date).replace("{возраст_хирона}", age).replace("{год_начала}", startYear.toString())
        .replace(
            "{год_двери}",
            doorYear.toString()
        ).replace("{год_середины}", middleYear.toString()).replace("{год_урана}", uranusYear.toString()).replace("{год_сатурна}", saturnYear.toString())
        .replace("{осталось}", left)

    companion object {
        /**
         * Без известной даты рождения она берётся за 50 лет до `ctx.jd`.
         */
        fun of(ctx: CycleContext): ChironTime {
            val birth: Double = ctx.natal.birthJd ?: (ctx.jd - 50 * YEAR)
            val now = Julian.of(Instant.now())

            // Entry lies DOOR minus TRANSITION, i.e. 3.5 years, before ctx.jd.
            val entry = ctx.jd - (DOOR - TRANSITION) * YEAR
            var uranusJd = ctx.until?.jd ?: (birth + 84 * YEAR)
            // Index 1 is the second Saturn return; an exception or a list shorter than two falls
            // back to birth plus 58.9 years.
            val saturnJd = runCatching { LifeCycles.rare(ctx.natal, CycleKind.SATURN_RETURN).getOrNull(1)?.jd }.getOrNull() ?: (birth + 58.9 * YEAR)
            // Bounds rise in order, so the first match wins; now ten years after ctx.jd fails the
            // door check and gives "first".
            val stage = when {
                now < entry         -> "before"
                now < ctx.jd        -> "entry"
                now < ctx.jd + DOOR * YEAR    -> "door"
                now < ctx.jd + HALF * YEAR -> "first"
                else       -> "second"
            }
            // Years use the system time zone, so a moment near New Year may land in different
            // years on different devices.
            fun year(jd: Double) = Julian.toInstant(jd).atZone(ZoneId.systemDefault()).year

            // Age truncates toward zero. The remaining time rounds and is forced to at least one,
            // so a past ctx.jd still reads "около 1 год".
            return ChironTime(date = Julian.toInstant(ctx.jd).atZone(ZoneId.systemDefault()).format(Formats.date), age = years(((ctx.jd - birth) / YEAR).toInt()), startYear = year(entry), doorYear = year(ctx.jd + DOOR * YEAR), middleYear = year(
                ctx.jd + HALF * YEAR
            ), uranusYear = year(uranusJd), saturnYear = year(saturnJd), left = "около " + years(((ctx.jd - now) / YEAR).roundToInt().coerceAtLeast(1)), stage = stage

            )
        }

        private fun years(n: Int): String {
            // Russian plural forms: 21 gives "год", 23 gives "года", and 12 or 112 give "лет"
            // because 11 to 14 are checked first.
            val teens = n % 100 in 11..14
            val form = when {
                teens           -> "лет"
                n % 10 == 1 -> "год"
                n % 10 in 2..4 -> "года"
                else            -> "лет"
            }
            return "$n $form"
        }

        // Mean Gregorian year in days; the other constants are years and are multiplied by it.
        private const val YEAR = 365.2425
        private const val DOOR = 7.0
        private const val HALF = 15.0
        private const val TRANSITION = 3.5
    }
}
