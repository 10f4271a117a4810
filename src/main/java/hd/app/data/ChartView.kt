package hd.app.data

import hd.app.bodygraph.GraphData
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.ChartShares
import hd.engine.CrossAngle
import hd.engine.GATE_CENTER
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.VariableArrow

/**
 * Представление карты для экрана с учётом выбранного режима сторон.
 */
class ChartView(val chart: Chart, val mode: SideMode = SideMode.BOTH) : GraphData {

    val shown: Set<Side> get() = mode.sides

    override val inverse: Boolean get() = mode == SideMode.INVERSE

    fun shows(side: Side): Boolean = side in shown

    /** Доли линий, кварталов и контуров относительно числа активаций карты. */
    val lineShares: List<Float> by lazy {
        ChartShares.lines(chart).map { share(it, chart.activations.size) }
    }
    val quarterShares: List<Pair<String, Float>> by lazy {
        ChartShares.quarters(chart).map { it.first to share(it.second, chart.activations.size) }
    }
    val circuitShares: List<Pair<String, Float>> by lazy {
        ChartShares.circuits(chart).map { it.first to share(it.second, chart.activations.size) }
    }

    /**
     * With no activations this returns 0 rather than dividing by zero. Example: 3 of 26
     * activations gives about 0.115.
     */
    private fun share(count: Int, total: Int) =
        if (total == 0) 0f else count.toFloat() / total

    /**
     * Гейты графа со сторонами их активаций из [shown]. В режиме INVERSE — лишь
     * неактивные гейты, каждый с пустым набором сторон.
     */
    override val gateSides: Map<Int, Set<Side>> =
        if (inverse) {
            // INVERSE keeps only the keys: every gate 1..64 that no activation holds on either
            // side, whatever [shown] is. The empty side sets carry no meaning.
            val activeGates = chart.activations.map { it.gate }.toSet()
            (1..64).filter { it !in activeGates }.associateWith { emptySet() }
        } else chart.activations
            .filter { it.side in shown }
            .groupBy({ it.gate }, { it.side }).mapValues { it.value.toSet() }

    /**
     * В режиме BOTH — центры определения карты, в INVERSE — ни одного, иначе
     * центры каналов, оба гейта которых есть в [gateSides].
     */
    override val definedCenters: Set<Center> by lazy {
        // BOTH trusts the engine's definition. A single side rebuilds centers from channels whose
        // two gates are both in [gateSides]. GATE_CENTER is indexed gate - 1 because gates start
        // at 1.
        if (mode == SideMode.BOTH) chart.definition.definedCenters.toSet()
        else if (inverse) emptySet()
        else CHANNELS
            .filter { it.a in gateSides && it.b in gateSides }
            .flatMap { listOf(GATE_CENTER[it.a - 1], GATE_CENTER[it.b - 1]) }
            .toSet()
    }

    /** Строки карты для верхней панели: тип, авторитет, профиль, определение, крест. */
    val summary: List<Pair<String, String>> by lazy {
        val c = chart.cross
        val split = Names.splitName(chart.definition.splitCount)
            .replaceFirstChar { it.uppercase() }
        // When [Content.cross] returns null, the name is built from the angle and gates, e.g.
        // "Правый угол 1/2 | 7/13".
        val crossName = Content.cross(crossField(c.angle), c.personalitySun)
            ?: "${angleName(c.angle)} ${c.personalitySun}/${c.personalityEarth} | ${c.designSun}/${c.designEarth}"
        listOf(
            "Тип" to Names.of(chart.type),
            "Авторитет" to Names.of(chart.authority),
            "Профиль" to chart.profile.toString(),
            "Определение" to split,
            "Крест" to crossName,
        )
    }

    /**
     * Строки карты для боковой панели в своём порядке. Берётся из [summary],
     * чтобы значения не расходились.
     */
    val details: List<Pair<String, String>> by lazy {
        // Labels here must match [summary] exactly. Any that don't are dropped silently rather
        // than failing.
        val source = summary.toMap()
        listOf("Тип", "Профиль", "Крест", "Авторитет", "Определение")
            .mapNotNull { name -> source[name]?.let { name to it } }
    }

    /** Строки планет одной стороны в фиксированном классическом порядке. */
    fun rows(side: Side): List<PlanetRow> = CLASSIC_ORDER.map { planet ->
        val active = chart.activations.first { it.planet == planet && it.side == side }
        // The lookup above throws if the chart lacks this planet on this side, so every
        // CLASSIC_ORDER planet must be activated on both sides.
        val state = chart.fixings.stateOf(active)
        PlanetRow(
            planet = planet,
            side = side,
            gate = active.gate,
            line = active.line,
            mark = when {
                // The order sets priority. A state with both marks always shows BOTH, and
                // exaltation outranks detriment.
                state.isBoth -> Mark.BOTH
                state.exaltation != null -> Mark.EXALTATION
                state.detriment != null -> Mark.DETRIMENT
                else -> Mark.NONE
            },
        )
    }

    /** Строка Хирона для стороны, если у карты есть его позиция; без отметки фиксации. */
    fun chiron(side: Side): PlanetRow? =
        chart.positionOf(Planet.CHIRON, side)?.let {
            // Chiron is looked up by position, not among activations, so a missing one yields null
            // instead of throwing.
            PlanetRow(it.planet, side, it.gate, it.line, Mark.NONE)
        }

    /** Позиция планеты на заданной стороне. */
    fun position(planet: Planet, side: Side): Position =
        chart.activations.first { it.planet == planet && it.side == side }.position

    /**
     * Стрелки переменных стороны: для Дизайна — определение и среда,
     * для Личности — осознанность и перспектива.
     */
    fun arrows(side: Side): List<ArrowView> {
        val v = chart.variables
        val variables = if (side == Side.DESIGN) listOf(v.determination, v.environment)
                        else listOf(v.awareness, v.perspective)
        return variables.map { it.toView() }
    }

    private fun VariableArrow.toView(): ArrowView {
        // Color, tone and base all come from the leading activation's position.
        val base = leading.position
        return ArrowView(arrow = arrow, color = base.color, tone = base.tone, base = base.base)
    }

    companion object {
        /** Классический порядок планет; Хирона в нём нет. */
        val CLASSIC_ORDER = listOf(
            Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE,
            Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS, Planet.JUPITER,
            Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
        )

        fun sideName(side: Side) = when (side) {
            Side.PERSONALITY -> "Личность"
            Side.DESIGN -> "Дизайн"
        }

        fun angleName(angle: CrossAngle) = when (angle) {
            CrossAngle.RIGHT -> "Правый угол"
            CrossAngle.LEFT -> "Левый угол"
            CrossAngle.JUXTAPOSITION -> "Джукстапозиция"
        }

        /** Ключ креста для [Content.cross]. */
        fun crossField(angle: CrossAngle): String = when (angle) {
            // These strings are lookup keys for [Content.cross] and must match its keys.
            CrossAngle.RIGHT -> "правоугольный_крест"
            CrossAngle.LEFT -> "левоугольный_крест"
            CrossAngle.JUXTAPOSITION -> "крест_джукстапозиции"
        }
    }
}
