package hd.engine

/**
 * Пента группы из трёх–пяти участников: слоты гейтов, каналы и фиксации.
 */
class Penta(val members: List<Definition>) {

    /**
     * Fewer than three or more than five members fail construction.
     */
    init {
        require(members.size in 3..5) {
            "пента считается для группы от трёх до пяти человек, передано ${members.size}"
        }
    }

    /**
     * All members' activations concatenated with duplicates kept, so definition, fixings and
     * lineCounts treat the group as one chart.
     */
    private val allActivations: List<Activation> = members.flatMap { it.activations }

    /** Коллективная дефиниция. */
    val definition = Definition(allActivations)

    /** Фиксация пенты. */
    val fixings: Fixings by lazy { Fixings(allActivations) }

    /**
     * These are assigned in the later init block, so a non-lazy property declared before it must
     * not read them.
     */
    val slots: List<PentaSlot>
    private val slotOf: Map<Int, PentaSlot>
    val channels: List<PentaChannelState>

    /** Сколько активаций на гейтах пенты приходится на каждую линию. */
    val lineCounts: Map<Int, Int> = (1..6).associateWith { line ->
        allActivations.count { it.gate in PENTA_GATES && it.line == line }
    }

    /** Фиксация каждого участника по его собственным линиям. */
    private val solo: List<Fixings> by lazy {
        // Fixings from each member's own activations only, used to tell which ones appear only in
        // the group.
        members.map { Fixings(it.activations) }
    }

    /** Индексы участников, у которых есть эта активация. */
    fun ownersOf(activation: Activation): Set<Int> =
        members.indices.filter { activation in members[it].activations }.toSet()

    /**
     * Фиксации, которые участник получает на своих линиях только в пенте,
     * а не по собственным активациям.
     */
    val gainedFixings: List<PentaFixing> by lazy {
        // For each occupied line and each member sitting on that gate and line, this adds the
        // exaltation or detriment the member lacks alone. The sources are every member holding an
        // equal activation.
        buildList {
            for ((position, pooled) in fixings.occupiedLines) {
                for (memberIndex in members.indices) {
                    val sits = members[memberIndex].activations.any {
                        it.gate == position.first && it.line == position.second
                    }
                    if (!sits) continue
                    val withOwn = solo[memberIndex].stateOf(position.first, position.second)
                    if (withOwn.exaltation == null)
                        pooled.exaltation?.let {
                            add(PentaFixing(memberIndex, position.first, position.second, it, ownersOf(it.by)))
                        }
                    if (withOwn.detriment == null)
                        pooled.detriment?.let {
                            add(PentaFixing(memberIndex, position.first, position.second, it, ownersOf(it.by)))
                        }
                }
            }
        }
    }

    init {
        // One slot per gate in PENTA_GATES order. Members with no activation on a gate are
        // skipped, so a slot may have no holders.
        slots = PENTA_GATES.map { gate ->
            PentaSlot(
                gate,
                members.mapIndexedNotNull { index, member ->
                    member.activations.filter { it.gate == gate }
                        .takeIf { it.isNotEmpty() }
                        ?.let { PentaHolder(index, it) }
                },
            )
        }
        slotOf = slots.associateBy { it.gate }
        // getValue throws if a penta channel names a gate outside PENTA_GATES.
        channels = PENTA_CHANNELS.map {
            PentaChannelState(it, slotOf.getValue(it.upper), slotOf.getValue(it.lower))
        }

    }

    /** Пента функциональна, если закрыты все её каналы. */
    val isFunctional: Boolean get() = channels.all { it.isClosed }

    /** Незакрытые каналы пенты. */
    val gaps: List<PentaChannelState> get() = channels.filterNot { it.isClosed }

    /** Недостающие гейты незакрытых каналов, без повторов, по возрастанию. */
    val missingGates: List<Int> get() = gaps.flatMap { it.missing }.distinct().sorted()

    /** Неопределённые центры коллективной [definition]. */
    val openCenters: Set<Center> get() = definition.undefinedCenters

    /**
     * Общее число активаций на гейтах пенты.
     */
    val pentaActivations: Int get() = lineCounts.values.sum()
}

/** The 12 gates of the quintupling channels. */
val PENTA_GATES: List<Int> = listOf(31, 8, 33, 7, 1, 13, 15, 2, 46, 5, 14, 29)

/** The six quintupling channels, each with its column (0, 1 or 2). */
val PENTA_CHANNELS: List<PentaChannel> = listOf(
    PentaChannel(upper = 31, lower = 7, column = 0),
    PentaChannel(upper = 8, lower = 1, column = 1),
    PentaChannel(upper = 33, lower = 13, column = 2),
    PentaChannel(upper = 15, lower = 5, column = 0),
    PentaChannel(upper = 2, lower = 14, column = 1),
    PentaChannel(upper = 46, lower = 29, column = 2),
)
