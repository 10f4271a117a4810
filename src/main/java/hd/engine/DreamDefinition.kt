package hd.engine

class DreamDefinition(source: List<Activation>) {
    /**
     * Non-activating planets and gates outside DREAM_GATES are dropped here, so every set and
     * count below sees only this list.
     */
    val activations = source.filter { it.planet.activates && it.gate in DREAM_GATES }
    val base = Definition(activations)
    val activeGates get() = base.activeGates
    val definedChannels get() = base.definedChannels
    val definedCenters get() = base.definedCenters
    /**
     * Only DREAM_CENTERS are counted, so other undefined centers never appear here.
     */
    val undefinedCenters = DREAM_CENTERS - definedCenters

    /** Каналы, у которых активны ворота только на одном конце. */
    val oneGateChannels = DREAM_CHANNELS.filter { (it.a in activeGates) != (it.b in activeGates) }

    /** Каналы, не затронутые ни одними активными воротами. */
    val openChannels = DREAM_CHANNELS.filter { it.a !in activeGates && it.b !in activeGates }

    /** Ворота дримрейва без активаций. */
    val openGates = DREAM_GATES - activeGates
    val openEndGates get() = base.openEndGates
    val areas get() = base.areas
    val splitCount get() = base.areas.size
    fun isDefined(center: Center) = base.isDefined(center)

    /** Горло определено и связано с каким-либо определённым мотором. */
    val throatConnectedToMotor =
        isDefined(Center.THROAT) && DREAM_MOTORS.any { isDefined(it) && base.connected(it, Center.THROAT) }

    /**
     * Order matters: no channels means reflector first, and a defined sacral gives generator even
     * when the throat also reaches a motor.
     */
    val type: DreamType = when {
        definedChannels.isEmpty() -> DreamType.REFLECTOR
        isDefined(Center.SACRAL) -> DreamType.GENERATOR
        throatConnectedToMotor -> DreamType.MANIFESTOR
        else -> DreamType.PROJECTOR
    }

    /** Активации, разложенные по трём полям дримрейва. */
    val byArea = DreamArea.entries.associateWith { area ->
        activations.filter { dreamAreaOf(it.gate) == area }
    }

    /** Число активаций на каждой линии, по возрастанию номера линии. */
    val lineCounts = activations.groupingBy { it.line }.eachCount()
        .toList().sortedBy { it.first }.toMap()
}
