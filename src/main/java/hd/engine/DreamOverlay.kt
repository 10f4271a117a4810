package hd.engine

/**
 * Наложение дремы на бодрствующий рейв.
 *
 * Класс не вводит своей формулы — только раскладывает уже посчитанное:
 *  - [persona] / [personaGates] — активации дремы на стороне личности;
 *  - [weakPoints] — ворота-триггеры бодрствующего рейва, активные в дреме;
 *  - [gatesOnlyInDream] / [gatesInBoth] — какие ворота есть только в дреме,
 *    а какие активны в обоих.
 */
class DreamOverlay(
    val waking: Definition,
    val dream: DreamDefinition,
) {
    /** Активации дремы на стороне личности, по воротам, затем по планете. */
    val persona: List<Activation> =
        dream.activations
            .filter { it.side == Side.PERSONALITY }
            .sortedWith(compareBy({ it.gate }, { it.planet }))

    /** Ворота личности в дреме. */
    val personaGates: Set<Int> =
        persona.mapTo(mutableSetOf()) { it.gate }

    /**
     * Слабые места рейва: ворота из [Definition.triggerGates], активные в дреме,
     * с их каналами и сторонами, на которых они активированы в дреме.
     */
    val weakPoints: List<WeakPoint> =
        waking.triggerGates
            .filterKeys { it in dream.activeGates }
            .map { (gate, channels) ->
                WeakPoint(
                    gate = gate,
                    channels = channels,
                    sides = dream.activations
                        .filter { it.gate == gate }
                        .mapTo(mutableSetOf()) { it.side },
                )
            }
            .sortedBy { it.gate }

    /** Ворота, активные только в дреме. */
    val gatesOnlyInDream: Set<Int> = dream.activeGates - waking.activeGates

    /** Ворота, активные и в дреме, и в бодрствующем рейве. */
    val gatesInBoth: Set<Int> = dream.activeGates intersect waking.activeGates

    /**
     * True when at least one trigger gate of the waking chart is active in the dream.
     */
    val hasWeakPoints: Boolean get() = weakPoints.isNotEmpty()

    /**
     * Counts distinct persona gates rather than activations, so several planets on one gate count
     * once.
     */
    override fun toString(): String =
        "персона: ${personaGates.size} ворот, " +
            "слабых мест: ${weakPoints.size}"
}
