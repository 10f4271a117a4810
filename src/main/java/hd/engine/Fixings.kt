package hd.engine

/**
 * Фиксация занятых линий дизайна: для каждой линии — достоинство и падение и то, чем они заданы.
 */
class Fixings(val activations: List<Activation>) {

    private val byPlanet: Map<Planet, List<Activation>> = activations.groupBy { it.planet }

    /**
     * Все занятые линии диаграммы с их состоянием, по воротам и линии.
     */
    val occupiedLines: Map<Pair<Int, Int>, LineState> by lazy {
        // distinct merges several planets on one line into one entry, and sorting gives iteration
        // by gate, then line.
        activations
            .map { it.gate to it.line }
            .distinct()
            .sortedWith(compareBy({ it.first }, { it.second }))
            .associateWith { (gate, line) -> stateOf(gate, line) }
    }

    /** Те из занятых линий, что зафиксированы. */
    val fixedLines: List<LineState> by lazy { occupiedLines.values.filter { it.isFixed } }

    fun stateOf(gate: Int, line: Int): LineState {
        val data = fixingOf(gate, line)
        return LineState(
            gate,
            line,
            hit(FixingKind.EXALTATION, data.exaltation, gate, line),
            hit(FixingKind.DETRIMENT, data.detriment, gate, line)
        )
    }

    fun stateOf(activation: Activation): LineState = stateOf(activation.gate, activation.line)

    /**
     * Самая прямая фиксация линии планетой: та же линия, те же ворота или ворота-партнёр по каналу.
     */
    private fun hit(kind: FixingKind, planet: Planet?, gate: Int, line: Int): FixingHit? {
        // A null table entry means this line has no such fixing.
        if (planet == null) return null
        val related = GATE_PARTNERS[gate - 1]
        val candidates = byPlanet[planet].orEmpty().mapNotNull { act ->
            val source = when {
                // Checks run top-down, so an exact line match counts as DIRECT even though it is
                // also the same gate.
                act.gate == gate && act.line == line -> FixingSource.DIRECT
                act.gate == gate -> FixingSource.SAME_GATE
                act.gate in related -> FixingSource.HARMONIC
                else -> return@mapNotNull null
            }
            FixingHit(kind = kind, planet = planet, source = source, by = act)
        }
        // The lowest ordinal wins, and among equal sources the earliest activation is kept. No
        // match gives null.
        return candidates.minByOrNull { it.source.ordinal }
    }
}
