/*
 * Builds the wording for a lunar-return tab from a CycleContext. `of` looks up the neighbouring
 * lunar returns and the latest solar return around the cycle's Julian day, picks a stage and a
 * year stage, and formats a summary line with cross gates and profile. The result keeps a map of
 * formatted dates that `fill` substitutes into template text.
 */
package hd.app.chart

import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.app.screens.Formats
import hd.engine.Activation
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side

import java.time.Instant
import java.time.ZoneId

/**
 * Слова таб-лунара: стадия, стадия года, строка и даты для шаблонов.
 */
class LunarStoryTime(
    val stage: String,
    val yearStage: String?,
    /** Строка с датами, крестом и профилем луноворота. */
    val line: String,
    /** Предыдущий луноворот, если найден. */
    val previous: Chart?,
    private val slots: Map<String, String>,
) {
    /** Подставить реальные даты в шаблон. */
    fun fill(text: String): String {
        var out = text
        // Each key is wrapped in braces before replacing. Placeholders with no matching key stay
        // in the text unchanged.
        for ((k, v) in slots) out = out.replace("{$k}", v)
        return out
    }

    companion object {
        /**
         * Mean Gregorian year in days, used for the half-year and full-year thresholds.
         */
        private const val YEAR = 365.2425

        /** Стадия года относительно солярного возврата и его дизайн-даты (пороги в полгода и год). */
        internal fun yearStage(jd: Double, solarJd: Double, designJd: Double): String = when {
            // Checks run in order. With designJd 0 and solarJd 88, jd 100 gives first (below
            // 182.6), jd 200 gives turn (below 270.6), and jd 300 gives second (below 365.2).
            jd < designJd + YEAR / 2 -> "first"
            jd < solarJd + YEAR / 2 -> "turn"
            jd < designJd + YEAR -> "second"
            else -> "overlap"
        }

        /**
         * All values are Julian days. For example, with jd 10 and next 37, now 12 gives day and
         * now 31 gives last.
         */
        internal fun stage(now: Double, jd: Double, next: Double): String = when {
            now < jd -> "week"
            now < jd + 3 -> "day"
            now < next - 7 -> "inside"
            now < next -> "last"
            else -> "past"
        }

        fun of(ctx: CycleContext): LunarStoryTime {
            val jd = ctx.jd
            val month = CycleKind.LUNAR_RETURN.approximateDays
            // The previous return is searched from one and a half months back to a day before jd,
            // keeping the latest one.
            val prevCycle = Engine.cycles(ctx.natal, CycleKind.LUNAR_RETURN, jd - month * 1.5, jd - 1).lastOrNull()
            val previous = prevCycle?.chart
            val ahead = Engine.cycles(ctx.natal, CycleKind.LUNAR_RETURN, jd + 1, jd + month * 1.5).firstOrNull()
            // With no return found ahead, the next date falls back to jd plus the approximate
            // month length.
            val next = ahead?.jd ?: (jd + month)
            // Only a solar return on or before jd counts. Otherwise the year stage stays null.
            val solar = LifeCycles.at(ctx.natal, CycleKind.SOLAR_RETURN, jd)?.takeIf { it.jd <= jd }
            val activations = ctx.cycle.activations
            val profile = ctx.cycle.profile
            // The stage depends on the current clock, so the same context yields different stages
            // over time.
            val now = Julian.of(Instant.now())
            val stg = stage(now, jd, next)
            // Without a design date on the chart, a date 91 days before the solar return is used
            // instead.
            val year = solar?.let { yearStage(jd, it.jd, it.chart.designJd ?: (it.jd - 91)) }
            val line = "Лунар ${date(jd)} — ${date(next)}. " +
                "${activationLabel(activations, Planet.SUN, Side.PERSONALITY)} / ${activationLabel(activations, Planet.EARTH, Side.PERSONALITY)} · " +
                "${activationLabel(activations, Planet.SUN, Side.DESIGN)} / ${activationLabel(activations, Planet.EARTH, Side.DESIGN)}, " +
                "профиль ${profile.personality}/${profile.design}."
            val slots = mapOf(
                "дата_начала" to date(jd),
                "дата_следующего" to date(next),
                "неделя_до_следующего" to date(next - 7),
            )
            return LunarStoryTime(stg, year, line, previous, slots)
        }

        private fun activationLabel(list: List<Activation>, planet: Planet, side: Side): String {
            // Throws if the list has no activation for this planet and side.
            val a = list.first { it.planet == planet && it.side == side }
            return "${a.gate}.${a.line}"
        }

        /**
         * Uses the device's default zone, so one Julian day can show different dates in different
         * zones.
         */
        private fun date(jd: Double): String = Julian.toInstant(jd)
            .atZone(ZoneId.systemDefault()).format(Formats.date)
    }
}
