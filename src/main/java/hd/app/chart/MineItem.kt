/*
 * Describes one personal item (a channel, an own gate or a gate line) and derives a key and a sort
 * order from it. For lines, the order compares the month's fixing-hit kinds with the natal ones.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.ChannelDef
import hd.engine.FixingHit
import hd.engine.FixingKind

/** Элемент «моё»: канал, собственные ворота или линия ворот. */
class MineItem(
    val kind: MineKind,
    val channel: ChannelDef? = null,
    val cross: List<Activation> = emptyList(),
    val natal: List<Activation> = emptyList(),
    val gate: Int = 0,
    val line: Int = 0,
    val monthHits: List<FixingHit> = emptyList(),
    val natalHits: List<FixingHit> = emptyList(),
) {
    val key: String get() = when (kind) {
        MineKind.CHANNEL -> "channel-${channel!!.a}-${channel.b}"
        MineKind.OWN -> "own-$gate"
        MineKind.LINE -> "line-$gate-$line"
    }

    private val natalKinds: Set<FixingKind> get() = natalHits.mapTo(HashSet()) { it.kind }
    /** В натале есть типы, и у месяца есть тип, которого в натале нет. */
    val tension get() = natalKinds.isNotEmpty() && monthHits.any { it.kind !in natalKinds }
    val same get() = monthHits.isNotEmpty() && monthHits.all { it.kind in natalKinds }

    fun isNatalKind(h: FixingHit) = h.kind in natalKinds

    val order get() = when (kind) {
        MineKind.CHANNEL -> 0
        MineKind.OWN -> 1
        // For example, with natal kinds {X}, month hits {X, Y} give 2 and month {X} gives 4. No
        // month hits or no natal kinds give 3.
        MineKind.LINE -> when { tension -> 2; same -> 4; else -> 3 }
    }
}
