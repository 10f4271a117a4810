package hd.app.data

import hd.app.bodygraph.GraphData
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.DREAM_CENTERS
import hd.engine.DREAM_CHANNELS
import hd.engine.DREAM_GATES
import hd.engine.DREAM_HANGING_GATES
import hd.engine.DreamChart
import hd.engine.Side

/**
 * The dream chart in the bodygraph vocabulary: gates carry the
 * sides that activate them, and everything outside the dream
 * sets is drawn faded.
 */
class DreamView(val dream: DreamChart) : GraphData {
    /**
     * A gate activated from both sides carries both. Gates with no activation have no entry.
     */
    override val gateSides: Map<Int, Set<Side>> =
            dream.activations.groupBy { it.gate }.mapValues { (_, acts) -> acts.map { it.side }.toSet() }

    override val definedCenters: Set<Center> get() = dream.definition.definedCenters

    // Only the dream gates, centers and channels are drawn at full weight.
    override fun faded(gate: Int) = gate !in DREAM_GATES

    override fun faded(center: Center) = center !in DREAM_CENTERS

    /**
     * Faded only when the channel is outside the dream channels and this end is not a dream
     * hanging gate.
     */
    override fun faded(channel: ChannelDef, end: Int) =
            channel !in DREAM_CHANNELS && end !in DREAM_HANGING_GATES
}
