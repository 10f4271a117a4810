package hd.app.data

import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фазы жизни - надстройка над возвратами Сатурна и Хирона. Две границы, возраст на них
 * вычисляется (без даты рождения в карте фаз нет).
 */
class LifePhases(
    /** актуальный возраст, лет (дробный) */
    val age: Double,
    /** граница кровли, лет: 29.5 = фикс, точная - возврат Сатурна */
    val roofAge: Double,
    /** граница спуска, лет: 50 = фикс, точная - возврат Хирона */
    val descentAge: Double,
) {
    /** 0 кровля, 1 стабильно, 2 спуск */
    val current: Int
        get() = when {
            // The ranges are half-open: an age exactly at roofAge is already phase 1, and phase 1
            // never occurs if descentAge is not above roofAge.
            age < roofAge -> 0
            age < descentAge -> 1
            else -> 2
        }

    /** границы фазы строкой, целыми годами */
    fun span(phase: Int): String {
        // toInt truncates, so the fixed 29.5 prints as 29 and an exact return at 29.9 also prints
        // as 29.
        val a = roofAge.toInt()
        val b = descentAge.toInt()
        return when (phase) {
            0 -> "до $a лет"
            1 -> "$a–$b лет"
            else -> "после $b"
        }
    }

    companion object {
        /**
         * This is the mean Gregorian year in days, so 10957 days between Julian days gives about
         * 30.0 years.
         */
        private const val YEAR = 365.2425

        /** фиксированные границы 29.5/50 */
        fun rough(chart: Chart, now: Instant = Instant.now()): LifePhases? {
            // A chart without birthJd yields no phases at all.
            val birthJd = chart.birthJd ?: return null
            return LifePhases((Julian.of(now) - birthJd) / YEAR, 29.5, 50.0)
        }

        /**
         * Границы из реальных возвратов Сатурна и Хирона; где возврат не найден или
         * счёт упал - остаются фиксированные. Считается в фоне.
         */
        suspend fun exact(chart: Chart, now: Instant = Instant.now()): LifePhases? = withContext(Dispatchers.Default) {
            val phases = rough(chart, now) ?: return@withContext null
            // rough has already returned null when birthJd is null, so this assertion holds.
            val birthJd = chart.birthJd!!
            // If rare throws or finds nothing, the result is null and the fixed boundary is kept.
            // Only the first return counts.
            fun ageAt(kind: CycleKind): Double? = runCatching {
                LifeCycles.rare(chart, kind).firstOrNull()
            }.getOrNull()
                ?.let { (it.jd - birthJd) / YEAR }
            // The age comes from the same now as the boundaries, so all three values share one
            // reference instant.
            LifePhases(
                age = phases.age,
                roofAge = ageAt(CycleKind.SATURN_RETURN) ?: phases.roofAge,
                descentAge = ageAt(CycleKind.CHIRON_RETURN) ?: phases.descentAge,
            )
        }
    }
}
