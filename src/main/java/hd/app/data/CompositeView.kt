package hd.app.data

import androidx.compose.ui.graphics.Color
import hd.app.bodygraph.GraphData
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.ChannelConnection
import hd.engine.ConnectionKind
import hd.engine.ConnectionTheme
import hd.engine.Composite
import hd.engine.Definition
import hd.engine.Fixings
import hd.engine.GATE_CENTER
import hd.engine.Side

/**
 * Composite (pair) chart of two views. The first view's activations take the
 * [FIRST_SLOT] side, the second view's the [SECOND_SLOT] side; [mode] picks
 * which of them are shown.
 */
class CompositeView(
    val first: ChartView,
    val second: ChartView,
    val firstName: String,
    val secondName: String,
    val mode: PairMode = PairMode.BOTH,
    /** When true, only [second]'s personality activations are used. */
    val transit: Boolean = false,
) : GraphData {

    /**
     * Must stay declared above gateSides, whose initializer reads it during construction; moved
     * below, it would still be null there.
     */
    private val secondActivations: List<Activation> =
        if (transit) second.chart.activations.filter { it.side == Side.PERSONALITY }
        else second.chart.activations

    override val gateSides: Map<Int, Set<Side>> = buildMap<Int, MutableSet<Side>> {
        if (showsFirst) {
            for (a in first.chart.activations) {
                getOrPut(a.gate) { mutableSetOf() }.add(FIRST_SLOT)
            }
        }
        if (showsSecond) {
            for (a in secondActivations) {
                getOrPut(a.gate) { mutableSetOf() }.add(SECOND_SLOT)
            }
        }
    }

    override val definedCenters: Set<Center> by lazy {
        // A channel counts when each of its gates is active in either shown view, so one person's
        // gate can complete the other's channel. Gates are 1-based, hence the index minus one.
        CHANNELS.filter { it.a in gateSides && it.b in gateSides }
            .flatMap { listOf(GATE_CENTER[it.a - 1], GATE_CENTER[it.b - 1]) }
            .toSet()
    }

    /** Line states over the activations of both views, for the pair marks. */
    private val fixings = Fixings(first.chart.activations + secondActivations)

    private val composite: Composite by lazy {
        Composite(first.chart.definition, Definition(secondActivations))
    }

    /** Defined centers of the composite and the rest of the nine, e.g. "5-4". */
    val relation: String by lazy {
        // Uses the full composite and ignores mode, unlike definedCenters. For example, 5 defined
        // centers gives "5-4".
        val p = composite.definition.definedCenters.size
        "$p-${9 - p}"
    }

    val relationName: String? by lazy {
        Companion.relationName(composite.theme)
    }

    val connections: List<ChannelConnection> by lazy {
        // Ordering by both gates of the channel keeps the list order stable.
        composite.connections.sortedWith(compareBy({ it.channel.a }, { it.channel.b }))
    }

    /** Which views contribute activations for this mode. */
    val showsFirst: Boolean get() = mode != PairMode.SECOND
    val showsSecond: Boolean get() = mode != PairMode.FIRST

    override fun color(side: Side): Color =
        if (side == FIRST_SLOT) Palette.personA else Palette.personB

    /** Mark + tint for a planet of [owner]: a tint appears only where the
     *  pair state differs from the row's own mark. */
    fun mark(row: PlanetRow, owner: ChartView): Pair<Mark, Color?> {
        // With the other view hidden, the row keeps its own mark and gets no tint. Any owner that
        // is not first by identity is treated as second.
        if (if (owner === first) !showsSecond else !showsFirst) return row.mark to null
        val state = fixings.stateOf(row.gate, row.line)
        val newMark = when {
            state.isBoth -> Mark.BOTH
            state.exaltation != null -> Mark.EXALTATION
            state.detriment != null -> Mark.DETRIMENT
            else -> Mark.NONE
        }
        if (newMark == row.mark) return newMark to null
        // The tint is the other person's color, since the change comes from their activations.
        return newMark to if (owner === first) Palette.personB else Palette.personA
    }

    /** The view that activates [gate]; [first] when both or neither do. */
    fun ownerOf(gate: Int): ChartView = when {
        first.chart.activations.any { it.gate == gate } -> first
        // Checked only after first, so a gate both views activate goes to first. In transit mode,
        // second's design gates are not matched.
        gate in secondActivations.map { it.gate } -> second
        else -> first
    }

    /**
     * Kinds missing from byKind count as 0.
     */
    fun count(kind: ConnectionKind): Int = composite.byKind[kind]?.size ?: 0

    companion object {
        /** Slots follow the view order — design→first, personality→second. */
        val FIRST_SLOT = Side.DESIGN
        val SECOND_SLOT = Side.PERSONALITY

        /** Display labels for a ConnectionTheme. */
        fun relationName(theme: ConnectionTheme?): String? = when (theme) {
            ConnectionTheme.NOWHERE_TO_RUN -> "Некуда идти"
            ConnectionTheme.HAVE_SOME_FUN -> "Веселье"
            ConnectionTheme.WORK_TO_DO -> "Есть над чем поработать"
            ConnectionTheme.BETTER_TO_BE_FREE -> "Лучше быть свободными"
            ConnectionTheme.NOT_A_RELATIONSHIP -> "Уже не отношения"
            null -> null
        }
    }
}
