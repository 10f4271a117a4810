package hd.app.data

import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.GateState
import hd.engine.Nodes
import hd.engine.Side
import hd.engine.Wheel
import java.util.LinkedHashSet
import java.util.PriorityQueue

/**
 * How a chart's two connecting nodes link up: their gates, how their centers stand to each other, and the
 * smallest sets of not-yet-active gates that would join those centers.
 */
class Integrity private constructor(
    val body: LinkGate,
    val mind: LinkGate,
    val stand: LinkStand,
    /**
     * Minimal sets of not-yet-active gates that would join the two centers, each sorted. Ordered: sets
     * touching a partner gate of either node first, then by their gates in order.
     */
    val bridges: List<List<Int>>,
) {
    /** Partner gates of the nodes that are not already in a channel, deduplicated and sorted. */
    val partners: List<Int> get() = listOf(body, mind)
        .filter { it.state != GateState.IN_CHANNEL }
        .flatMap { it.partners }.distinct().sorted()

    /** Partners plus every gate of every bridge, deduplicated and sorted. */
    val closing: List<Int> get() = (partners + bridges.flatten()).distinct().sorted()

    companion object {
        fun of(chart: Chart): Integrity {
            val pair = Nodes.connecting(chart.activations)
            val def = chart.definition
            val active = chart.activations.map { it.gate }.toSet()

            fun linkGate(side: Side): LinkGate {
                val position = (if (side == Side.DESIGN) pair.design else pair.personality).position
                // Gates are numbered from 1, so gate g sits at index g - 1.
                val center = GATE_CENTER[position.gate - 1]
                val partners = CHANNELS.mapNotNull { ch ->
                    when {
                        ch.a == position.gate -> ch.b
                        ch.b == position.gate -> ch.a
                        else -> null
                    }
                }.sorted()
                val oppositeGate = Wheel.oppositeGate(position.gate)
                // The key puts the smaller gate first: gates 40 and 7 give "7-40" from either
                // side.
                return LinkGate(side, position, center, center in def.definedCenters,
                    def.stateOf(position.gate), "${minOf(position.gate, oppositeGate)}-" +
                        maxOf(position.gate, oppositeGate),
                    partners, partners.filter { it in active })
            }

            val body = linkGate(Side.DESIGN); val mind = linkGate(Side.PERSONALITY)
            // Index of the connected area holding the center, or -1.
            val family = { c: Center -> def.areas.indexOfFirst { c in it } }

            // Order matters: a shared channel wins over a shared center, and both win over the
            // defined checks.
            val stand = when {
                pair.channel != null -> LinkStand.CHANNEL
                body.center == mind.center -> LinkStand.CENTER
                body.centerDefined && mind.centerDefined ->
                    if (family(body.center) == family(mind.center)) LinkStand.DEFINED else LinkStand.SPLIT
                !body.centerDefined && !mind.centerDefined -> LinkStand.OPEN
                else -> LinkStand.HALF
            }

            val yourGates = (body.partners + mind.partners).toSet()
            // Centers already joined by a channel, a shared center or one defined area need no
            // bridge.
            val needsBridge = stand !in setOf(LinkStand.CHANNEL, LinkStand.CENTER, LinkStand.DEFINED)
            // Routes are sorted by their gates, compared gate by gate. Pairs whose shared prefix
            // is equal compare as equal, and the stable sort keeps their order.
            val bridges = if (!needsBridge) emptyList()
                else shortestBridges(body.center, mind.center, active)
                    .map { it.sorted() }
                    .sortedWith(compareBy<List<Int>> { route -> if (route.any { it in yourGates }) 0 else 1 }
                        .thenComparator { a, b ->
                            a.zip(b).map { (x, y) -> x.compareTo(y) }.firstOrNull { it != 0 } ?: 0
                        })

            return Integrity(body, mind, stand, bridges)
        }

        /**
         * Every minimal set of gates (beyond the active ones) whose activation opens a path of channels
         * between the two centers. Dijkstra gives the minimum size, then a depth-first walk collects all
         * routes of that size.
         */
        private fun shortestBridges(source: Center, target: Center, active: Set<Int>): List<Set<Int>> {
            // Starts the bound at the size of one cheapest path so the walk prunes every route
            // larger than that; the walk can still lower it.
            var best = cheapestPath(source, target, active).size
            val routes = LinkedHashSet<Set<Int>>()
            fun walk(at: Center, seen: Set<Center>, cost: Set<Int>) {
                if (at == target) {
                    // A strictly smaller set makes every earlier route too large, so they are
                    // dropped.
                    if (cost.size < best) { best = cost.size; routes.clear() }
                    routes.add(cost); return
                }
                for (ch in CHANNELS) {
                    val a = GATE_CENTER[ch.a - 1]; val b = GATE_CENTER[ch.b - 1]
                    val next = when (at) { a -> b; b -> a; else -> continue }
                    // Each center is entered at most once per route, which keeps the walk finite.
                    if (next in seen) continue
                    // Active gates cost nothing, so a channel with both gates active adds no
                    // gates.
                    val stepped = listOf(ch.a, ch.b).filter { it !in active }
                    val newCost = cost + stepped
                    // Uses <= rather than < so routes tying the current best are still collected.
                    if (newCost.size <= best) walk(next, seen + next, newCost)
                }
            }
            walk(source, setOf(source), emptySet())
            return routes.filter { it.size == best }
        }

        private fun cheapestPath(source: Center, target: Center, active: Set<Int>): List<Int> {
            val dist = mutableMapOf(source to 0)
            val gates = mutableMapOf(source to emptySet<Int>())
            val queue = PriorityQueue<Pair<Int, Center>>(compareBy { it.first })
            queue.add(0 to source)
            while (queue.isNotEmpty()) {
                val (cost, at) = queue.poll()
                // Skips stale queue entries left behind when a center's distance was later
                // lowered.
                if (cost > (dist[at] ?: Int.MAX_VALUE)) continue
                // Once the target is polled, its distance is final.
                if (at == target) break
                for (ch in CHANNELS) {
                    val a = GATE_CENTER[ch.a - 1]; val b = GATE_CENTER[ch.b - 1]
                    val next = when (at) { a -> b; b -> a; else -> continue }
                    val added = listOf(ch.a, ch.b).filter { it !in active }.toSet()
                    val newCost = cost + added.size
                    if (newCost < (dist[next] ?: Int.MAX_VALUE)) {
                        dist[next] = newCost; gates[next] = gates.getValue(at) + added; queue.add(newCost to next)
                    }
                }
            }
            return gates[target]?.sorted() ?: emptyList()
        }
    }
}
