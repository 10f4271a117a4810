package hd.engine

//region Композит

/**
 * Композит двух карт: объединённое определение и связи по каналам.
 */
class Composite(val first: Definition, val second: Definition) {

    val definition = Definition(first.activations + second.activations)

    /**
     * Определённые каналы с пометкой, чья сторона несёт пару.
     */
    val connections: List<ChannelConnection> = definition.definedChannels.map { channel ->
        val firstSide = gatesIn(first, channel)
        val secondSide = gatesIn(second, channel)
        // A side owns a channel only when both of its gates are active in that side's own
        // definition.
        val firstOwns = firstSide.size == 2
        val secondOwns = secondSide.size == 2
        val kind: ConnectionKind
        val activeSide: Who?
        if (firstOwns && secondOwns) {
            // Обе стороны держат канал целиком.
            kind = ConnectionKind.COMPANIONSHIP
            activeSide = null
        } else if (firstOwns) {
            // У партнёра нет гейтов канала — доминирование, иначе компромисс.
            kind = if (secondSide.isEmpty()) ConnectionKind.DOMINANCE else ConnectionKind.COMPROMISE
            activeSide = Who.FIRST
        } else if (secondOwns) {
            kind = if (firstSide.isEmpty()) ConnectionKind.DOMINANCE else ConnectionKind.COMPROMISE
            activeSide = Who.SECOND
        } else {
            // Neither side holds both gates, so no side is marked active.
            kind = ConnectionKind.ELECTROMAGNETIC
            activeSide = null
        }
        ChannelConnection(channel, kind, activeSide, firstSide, secondSide)
    }

    /**
     * Every kind is a key, with an empty list when no connection has it.
     */
    val byKind: Map<ConnectionKind, List<ChannelConnection>> =
        ConnectionKind.entries.associateWith { type -> connections.filter { it.kind == type } }

    /**
     * Null when the defined-center count is outside 5..9.
     */
    val theme: ConnectionTheme? = ConnectionTheme.of(definition.definedCenters.size)

    /** Фиксации линий по объединённым активациям обоих участников. */
    val fixings: Fixings by lazy { Fixings(first.activations + second.activations) }

    /** Чьи это активации: первого, второго или обоих участников. */
    fun ownersOf(activation: Activation): Set<Who> = buildSet {
        if (activation in firstGates) add(Who.FIRST)
        if (activation in secondGates) add(Who.SECOND)
    }

    /**
     * These are initialized after the properties above, so ownersOf must not be called from an
     * earlier initializer. The lazy gainedFixings is safe to call it.
     */
    private val firstGates = first.activations.toHashSet()
    private val secondGates = second.activations.toHashSet()

    /**
     * Фиксации каждого участника по отдельности — для сравнения с композитом.
     */
    private val solo: Map<Who, Fixings> = mapOf(
        Who.FIRST to Fixings(first.activations),
        Who.SECOND to Fixings(second.activations),
    )

    /** Экзальтации и детрименты, которых у участника нет в одиночку, но есть в композите. */
    val gainedFixings: List<GainedFixing> by lazy {
        buildList {
            for ((origin, aspects) in fixings.occupiedLines) {
                val (gate, line) = origin
                for (who in Who.entries) {
                    // Only lines this participant actually activates are checked.
                    if (activationsOf(who).none { it.gate == gate && it.line == line }) continue
                    // Exaltation and detriment are checked independently, so one line can produce
                    // two entries per participant.
                    val alone = solo.getValue(who).stateOf(gate, line)
                    if (alone.exaltation == null) aspects.exaltation?.let {
                        add(GainedFixing(who, gate, line, it, ownersOf(it.by)))
                    }
                    if (alone.detriment == null) aspects.detriment?.let {
                        add(GainedFixing(who, gate, line, it, ownersOf(it.by)))
                    }
                }
            }
        }
    }

    /**
     * Recomputed on every access; neither getter caches.
     */
    val definitionKind: DefinitionKind get() = Splits.kindOf(definition)

    val gaps: List<Gap> get() = Splits.independentGaps(definition)

    private fun activationsOf(who: Who): List<Activation> =
        (if (who == Who.FIRST) first else second).activations

    private companion object {
        /** Гейты канала, активные в данном определении. */
        fun gatesIn(definition: Definition, channel: ChannelDef): Set<Int> =
            setOf(channel.a, channel.b).filterTo(HashSet()) { it in definition.activeGates }
    }
}
//endregion
