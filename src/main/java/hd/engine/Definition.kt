/*
 * Works out a chart's definition from a list of activations, using the static tables CHANNELS and
 * GATE_CENTER. Each property builds on the ones declared before it. Activations give active gates.
 * Active gates give defined, one-gate and open channels. Defined channels give defined centers and
 * their connected areas. The stateOf overloads and the helpers at the end only read these
 * precomputed sets, so one instance is a fixed snapshot of its source list.
 */
package hd.engine

/**
 * Definition — вычисляет состояние центров и гейтов из набора активных
 * [Activation]-ов относительно статических таблиц [CHANNELS] и [GATE_CENTER].
 *
 * @property areas множества центров, связанных определёнными каналами;
 *   каждый набор — отдельная *определённая область*. Их количество —
 *   [splitCount].
 */
class Definition(source: List<Activation>) {

    /**
     * Only activations whose planet has activates set count, and every later set is derived from
     * this filtered list.
     */
    val activations = source.filter { it.planet.activates }

    val activeGates: Set<Int> = activations.mapTo(HashSet()) { it.gate }

    /**
     * A channel is defined only when both of its gates are active.
     */
    val definedChannels: List<ChannelDef> =
        CHANNELS.filter { it.a in activeGates && it.b in activeGates }

    val definedCenters: Set<Center> = buildSet {
        for (ch in definedChannels) {
            // GATE_CENTER is indexed by gate minus one, so gate 1 reads slot 0.
            add(GATE_CENTER[ch.a - 1])
            add(GATE_CENTER[ch.b - 1])
        }
    }

    val undefinedCenters: Set<Center> =
        Center.entries.toSet() - definedCenters

    /**
     * A center is completely open only if it is undefined and no active gate belongs to it.
     */
    val completelyOpenCenters: Set<Center> = undefinedCenters
        .filter { center -> activeGates.none { GATE_CENTER[it - 1] == center } }
        .toSet()

    /**
     * Active gates that are not part of any defined channel.
     */
    private val gatesWithoutChannel: Set<Int> = activeGates
        .filter { gate -> definedChannels.none { it.a == gate || it.b == gate } }
        .toSet()

    /**
     * Hanging gates are channel-less gates whose center is still defined by some other channel.
     */
    val hangingGates: Set<Int> = gatesWithoutChannel
        .filter { GATE_CENTER[it - 1] in definedCenters }
        .toSet()

    /**
     * Dormant gates are channel-less gates whose center is undefined.
     */
    val dormantGates: Set<Int> = gatesWithoutChannel
        .filter { GATE_CENTER[it - 1] !in definedCenters }
        .toSet()

    /** Активные гейты, не входящие ни в один определённый канал. */
    val openEndGates: Set<Int> get() = gatesWithoutChannel

    val openGates: Set<Int> = (1..64).toSet() - activeGates

    val oneGateChannels: List<ChannelDef> = CHANNELS
        .filter { (it.a in activeGates) xor (it.b in activeGates) }

    val openChannels: List<ChannelDef> = CHANNELS
        .filter { it.a !in activeGates && it.b !in activeGates }

    /** Недостающий гейт канала с одним активным гейтом → такие каналы. */
    val triggerGates: Map<Int, List<ChannelDef>> = buildMap<Int, MutableList<ChannelDef>> {
        for (ch in oneGateChannels) {
            // For a channel (a, b) where only a is active, b is the missing gate that would
            // complete it.
            val trigger = if (ch.a in activeGates) ch.b else ch.a
            getOrPut(trigger) { mutableListOf() }.add(ch)
        }
    }

    /** Множества центров, склеенных определёнными каналами. */
    val areas: List<Set<Center>> = run {
        // Union-find over the defined centers, in which each center starts as its own root.
        val parent = HashMap<Center, Center>().apply {
            for (center in definedCenters) put(center, center)
        }
        fun find(c: Center): Center {
            var x = c
            // Follows parent links up to the root, without path compression.
            while (parent[x] != x) x = parent[x]!!
            return x
        }
        for (ch in definedChannels) {
            val a = find(GATE_CENTER[ch.a - 1])
            val b = find(GATE_CENTER[ch.b - 1])
            // Joins the two centers' groups by pointing one root at the other.
            if (a != b) parent[a] = b
        }
        // Groups centers by their final root. With no defined centers this gives an empty list, so
        // splitCount is 0.
        definedCenters.groupBy(::find).values.map { it.toSet() }
    }

    /** Состояние центра: определён / открыт полностью / обусловлен. */
    fun stateOf(center: Center): CenterState = when {
        center in definedCenters -> CenterState.DEFINED
        center in completelyOpenCenters -> CenterState.COMPLETELY_OPEN
        else -> CenterState.UNDEFINED
    }

    /** Состояние гейта: активен в канале / висит / дремлет / открыт. */
    fun stateOf(gate: Int): GateState {
        // A number outside 1..64 throws IllegalArgumentException.
        require(gate in 1..64) { "ворота вне диапазона: $gate" }
        return when {
            // An active gate that is neither hanging nor dormant must sit in a defined channel.
            gate !in activeGates -> GateState.OPEN
            gate in hangingGates -> GateState.HANGING
            gate in dormantGates -> GateState.DORMANT
            else -> GateState.IN_CHANNEL
        }
    }

    /** Состояние канала. */
    fun stateOf(channel: ChannelDef): ChannelState = when {
        channel in definedChannels -> ChannelState.DEFINED
        channel in openChannels -> ChannelState.OPEN
        else -> ChannelState.ONE_GATE
    }

    /**
     * Must stay below areas and definedCenters, because property initializers run in declaration
     * order.
     */
    val throatConnectedToMotor: Boolean =
        isDefined(Center.THROAT) && MOTORS.any { isDefined(it) && connected(it, Center.THROAT) }

    /**
     * Количество разрозненных групп центров: 0 — всё открыто,
     * 1 — единое, 2 — сплит, 3 — трибл, 4 — квадрапл.
     */
    val splitCount: Int get() = areas.size

    /**
     * Undefined centers belong to no area, so any pair that includes one gives false.
     */
    fun connected(a: Center, b: Center): Boolean = areas.any { a in it && b in it }

    fun isDefined(center: Center): Boolean = center in definedCenters

    companion object {
        val MOTORS: Set<Center> = setOf(
            Center.SACRAL,
            Center.HEART,
            Center.ROOT,
            Center.SOLAR_PLEXUS,
        )
    }
}
