package hd.app.data

import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фаза цикла: до излома, в зоне излома или после него.
 */
class NodePhase(
    val age: Double,
    /** Возраст излома фазы. */
    val turnAge: Double,
    /** Календарный год излома. */
    val turnYear: Int,
) {
    /** 0 — до излома, 1 — в пределах ±3 лет от него, 2 — после. */
    val current: Int
        get() = when {
            age < turnAge - 3 -> 0
            age <= turnAge + 3 -> 1
            else -> 2
        }

    /** Ещё до возврата Сатурна (29,5 года). */
    val beforeSaturn: Boolean get() = age < 29.5

    companion object {
        private const val YEAR = 365.2425

        /**
         * Грубая оценка: излом в 42 года от даты рождения; null — если дата рождения
         * неизвестна.
         */
        fun rough(chart: Chart, now: Instant = Instant.now()): NodePhase? =
            chart.birthJd?.let { jd ->
                // 42 года по YEAR суток
                NodePhase((Julian.of(now) - jd) / YEAR, 42.0, yearOf(jd + 15340.185))
            }

        /**
         * Уточняет излом по первой оппозиции Урана из [LifeCycles]; если её не найти —
         * грубая оценка.
         */
        suspend fun exact(chart: Chart, now: Instant = Instant.now()): NodePhase? =
            withContext(Dispatchers.Default) {
                val rough = rough(chart, now) ?: return@withContext null
                val jd = chart.birthJd!!
                val opposition = runCatching {
                    LifeCycles.rare(chart, CycleKind.URANUS_OPPOSITION).firstOrNull()
                }.getOrNull() ?: return@withContext rough
                NodePhase(rough.age, (opposition.jd - jd) / YEAR, yearOf(opposition.jd))
            }

        private fun yearOf(jd: Double): Int =
            Julian.toInstant(jd).atZone(ZoneOffset.UTC).year
    }
}
