package hd.app.bodygraph

import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.GATE_CENTER
import hd.engine.Side

/**
 * The small picture. Only channels whose two gates are both in [gates] are
 * drawn; only the gates on those channels keep their sides, and only the
 * centers those channels join are marked.
 */
internal class MiniGraph(gates: Map<Int, Set<Side>>) : GraphData {

    private val defined = CHANNELS.filter { it.a in gates && it.b in gates }.toSet()

    override val gateSides = gates.filterKeys { g -> defined.any { it.a == g || it.b == g } }

    override val definedCenters: Set<Center> =
        defined.flatMap { listOf(GATE_CENTER[it.a - 1], GATE_CENTER[it.b - 1]) }.toSet()

    override fun hidden(channel: ChannelDef) = channel !in defined

    override fun shift(center: Center) = miniShift(center)

    override val viewport get() = MINI_BOUNDS

    override val channelWidth get() = 17.6f

    override val gateLabels get() = false
}
