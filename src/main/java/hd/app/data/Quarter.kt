package hd.app.data

import hd.engine.Center
import hd.engine.Chart
import hd.engine.CrossAngle
import hd.engine.CycleKind
import hd.engine.Definition
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel

/**
 * Четверть, в которой стоит солнце личности.
 *
 * [counts] — сколько активаций личности приходится на каждую из четырёх четвертей;
 * «гости» (кроме своей и противоположной) сортируются по убыванию этого числа.
 */
class Quarter(
    val home: Int,      // 0..3 — четверть солнца личности
    val sunGate: Int,
    val state: String,  // "open" / "defined" корня / аджны / горла либо число частей определения
    val angle: CrossAngle,
    val gates: List<Int>,   // ворота своей четверти, по положению в колесе
    val counts: List<Int>,  // активации личности по четвертям
) {
    /**
     * Quarters wrap modulo 4, so home 3 gives opposite 1.
     */
    val opposite get() = (home + 2) % 4

    /** Четверти с активациями личности, отличные от своей и противоположной, — «гости». */
    val guests: List<Int>
        get() = (0..3)
            .filter { it != home && it != opposite && counts[it] > 0 }
            .sortedByDescending { counts[it] }

    companion object {
        /** Ключи четвертей для текстов. */
        val KEYS = listOf("mutation", "initiation", "civilization", "duality")

        /** Им. п. — для заголовка четверти. */
        val NAMES = listOf("Мутация", "Инициация", "Цивилизация", "Дуальность")

        /** Р. п. — для заголовка «Четверть …». */
        val OF = listOf("Мутации", "Инициации", "Цивилизации", "Дуальности")

        /** Название четверти как «язык». */
        val LANGUAGES = listOf(
            "язык перемен",
            "язык ума",
            "язык формы",
            "язык отношений",
        )

        fun of(gate: Int): Int = Mandala.quarterOf(Wheel.wheelIndex(gate))

        /** Заголовок раздела. */
        fun title(chart: Chart): String = "Четверть ${OF[of(chart.cross.personalitySun)]}"

        /**
         * The state key follows the home quarter: root, ajna, throat, and for the last quarter the
         * number of definition splits.
         */
        fun of(chart: Chart): Quarter {
            val q = of(chart.cross.personalitySun)
            val state = when (q) {
                0 -> state(chart.definition, Center.ROOT)
                1 -> state(chart.definition, Center.AJNA)
                2 -> state(chart.definition, Center.THROAT)
                // для дуальности — число частей определения
                else -> when (chart.definition.splitCount) {
                    // Three or more splits all map to "triple".
                    0 -> "none"; 1 -> "single"; 2 -> "split"; else -> "triple"
                }
            }

            // Only activating planets on the personality side feed counts and therefore guests.
            val personality = chart.activations
                .filter { it.planet.activates && it.side == Side.PERSONALITY }

            // Both sides count here, each gate once, kept only in the home quarter and ordered by
            // wheel position.
            val gates = chart.activations
                .filter { it.planet.activates }
                .map { it.gate }
                .distinct()
                .filter { of(it) == q }
                .sortedBy { Wheel.wheelIndex(it) }

            // число активаций личности в каждой четверти
            val counts = (0..3).map { s -> personality.count { of(it.gate) == s } }

            return Quarter(q, chart.cross.personalitySun, state, chart.cross.angle, gates, counts)
        }

        private fun state(d: Definition, c: Center) = if (d.isDefined(c)) "defined" else "open"

        /**
         * Kinds come out in the listed order: Saturn, Uranus, Chiron.
         */
        fun cycles(chart: Chart): List<InCycle> {
            val done = mutableListOf<InCycle>()
            for (kind in listOf(CycleKind.SATURN_RETURN, CycleKind.URANUS_OPPOSITION,
                CycleKind.CHIRON_RETURN)) {
                // возраст вместе с четвертью, в которой стоит солнце личности
                val hits = LifeCycles.rare(chart, kind).mapNotNull { c ->
                    val gate = c.chart.activations
                        .first { it.side == Side.PERSONALITY && it.planet == Planet.SUN }.gate
                    // Cycles without an age are dropped; first() throws if a cycle chart has no
                    // personality sun.
                    c.ageYears?.let { it to of(gate) }
                }
                // возрасты, сгруппированные по четвертям
                for ((quarter, ages) in hits.groupBy({ it.second }, { it.first })) {
                    // One entry per kind and quarter; groupBy keeps quarters in order of first
                    // appearance.
                    done += InCycle(kind, ages, quarter)
                }
            }

            return done
        }

        /**
         * The when is exhaustive, so a new CrossAngle value fails to compile until it is mapped
         * here.
         */
        fun angleKey(a: CrossAngle) = when (a) {
            CrossAngle.RIGHT -> "right"
            CrossAngle.JUXTAPOSITION -> "juxtaposition"
            CrossAngle.LEFT -> "left"
        }
    }

    /** Редкий цикл: возрасты и четверть солнца личности в нём. */
    class InCycle(val kind: CycleKind, val ages: List<Int>, val quarter: Int)
}
