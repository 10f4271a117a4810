/*
 * Turns a natal chart and a lunar cycle chart, plus an optional earlier cycle chart, into a
 * LunarStoryReading whose lists are already filtered and ordered for telling. The factory `of`
 * first finds the cycle chart's Sun and Earth on both sides and treats their gates as the luminary
 * set. That set decides which long items are charged, which own centers get a gate flag and which
 * channels count as meetings. Fixings come from both charts' activations together. The earlier
 * chart only feeds comparisons: carried centers, repeated planet placements and the lost and
 * gained cross channels.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.CHANNELS
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Fixings
import hd.engine.Planet
import hd.engine.Side

/**
 * Lunar story reading built from the natal chart and the cycle chart.
 */
class LunarStoryReading(
    val sunL: Activation,  // personality Sun
    val earthL: Activation, // personality Earth
    val sunD: Activation,   // design Sun
    val earthD: Activation, // design Earth
    val fix: Fixings,
    val mine: List<StoryMineItem>,  // mine items other than lines, with their side
    val lines: List<MineItem>,      // mine items of kind LINE
    val charged: List<StoryCharge>, // trigger/slow long items touching a Sun or Earth gate
    val long: List<LongItem>,       // long items that are not charged
    val centers: List<StoryCenter>, // month centers, open and cross-linked first
    val main: List<StoryPlanet>,    // linked planets and the Moon
    val rest: List<StoryPlanet>,    // remaining planets, fixed ones first
    val meetings: List<StoryMeeting>, // channels joining a personality Sun/Earth gate with a design one
    val gone: List<String>,         // cross channels of the previous chart missing now
    val came: List<String>          // cross channels not present in the previous chart
) {
    companion object {
        /**
         * Outer planets and both nodes; in crossChannels their lunar gates can close a cross
         * channel.
         */
        private val SLOW = setOf(
            Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
            Planet.NORTH_NODE, Planet.SOUTH_NODE
        )

        /**
         * Order in which month planets are listed within each side of the planet lists.
         */
        private val MONTH = listOf(
            Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS, Planet.JUPITER
        )

        fun of(ctx: CycleContext, previous: Chart?): LunarStoryReading {
            val n = ctx.natal
            val l = ctx.cycle

            // Uses first, so the chart must hold a Sun and an Earth on both sides or this throws
            // NoSuchElementException.
            fun act(c: Chart, p: Planet, s: Side) = c.activations.first {
                it.planet == p && it.side == s
            }

            val sunLG = act(l, Planet.SUN, Side.PERSONALITY)
            val earthLG = act(l, Planet.EARTH, Side.PERSONALITY)
            val sunDG = act(l, Planet.SUN, Side.DESIGN)
            val earthDG = act(l, Planet.EARTH, Side.DESIGN)

            // At most four gates; a shared gate collapses into one entry.
            val luminary = setOf(sunLG.gate, earthLG.gate, sunDG.gate, earthDG.gate)

            // Fixings calculated from the union of both charts.
            val fix = Fixings(n.activations + l.activations)

            val items = mineItems(n, l)
            val mine = items
                .filter { it.kind != MineKind.LINE }
                .map { StoryMineItem(it, sideOf(it.cross)) }

            val longs = longItems(n, l, fix)
            val charged = longs
                .filter {
                    // An item is charged only if it has a channel, is TRIGGER or SLOW, and one end
                    // of that channel is a luminary gate.
                    it.channel != null && (it.kind == LongKind.TRIGGER || it.kind == LongKind.SLOW) &&
                        (luminary.contains(it.channel.a) ||
                            luminary.contains(it.channel.b))
                }
                .map { item ->
                    val ch = item.channel!!
                    // Keeps the luminary activations on either end; for channel 1-8 with only the
                    // design Sun on 1 this is [sunDG], and sideOf then gives DESIGN.
                    val gates = listOf(sunLG, earthLG, sunDG, earthDG)
                        .filter { it.gate == ch.a || it.gate == ch.b }
                    StoryCharge(item, gates, sideOf(gates))
                }
            // Compared by identity, so only the exact item objects wrapped in charged are dropped
            // and every other long item stays open.
            val opens = longs.filterNot { item -> charged.any { it.item === item } }

            val crossNow = crossChannels(n, l)
            val previousCenters = previous?.let { monthCenters(n, it) } ?: emptyList()
            // Sorted with open centers first, then cross-flagged ones, then by state ordinal;
            // false sorts before true, hence the negations.
            val centers = monthCenters(n, l).map { center ->
                val carried = previousCenters.any {
                    // NEW and SLOW read as equal here, so a center that moved between these two
                    // states still counts as carried.
                    it.center == center.center && it.state.ourText() == center.state.ourText()
                }
                // The center's channels are matched against the min-max keys produced by
                // crossChannels.
                val cross = center.channels.any { it in crossNow }
                // Only own centers can get the gate flag, and only when one of their gates is a
                // luminary gate.
                val gate = center.state == MonthState.OWN && center.gates.any { it in luminary }
                StoryCenter(center, carried, cross, gate)
            }.sortedWith(
                compareBy<StoryCenter> { !it.open }
                    .thenBy { !it.byCross }
                    .thenBy { it.month.state.ordinal }
            )

            // The personality Moon is left out; personality activations come before design ones,
            // each side in MONTH order.
            val rest = l.activations
                .filter { it.planet in MONTH && !(it.planet == Planet.MOON && it.side == Side.PERSONALITY) }
                .sortedWith(
                    compareBy<Activation> { it.side != Side.PERSONALITY }
                        .thenBy { MONTH.indexOf(it.planet) }
                )
                .map { activation ->
                    val cycle = readCycle(ctx, activation)
                    val fixed = fix.stateOf(activation)
                    // Linked means a cycle link of EM or COMP; the last flag is true only when the
                    // previous chart has the same planet, side, gate and line, and false when
                    // there is no previous chart.
                    StoryPlanet(
                        activation, cycle, fixed,
                        cycle.link == CycleLink.EM || cycle.link == CycleLink.COMP,
                        previous?.activations?.any {
                            it.planet == activation.planet &&
                                it.side == activation.side &&
                                it.gate == activation.gate &&
                                it.line == activation.line
                        } ?: false
                    )
                }
            val (linked, unlinked) = rest.partition {
                // The design Moon always lands in main, linked or not.
                it.linked || it.act.planet == Planet.MOON
            }

            val sm = mapOf(
                sunLG.gate to "Солнце ума",
                earthLG.gate to "Земля ума"
            )
            val se = mapOf(
                sunDG.gate to "Солнце тела",
                earthDG.gate to "Земля тела"
            )
            // A channel becomes a meeting when one end is a personality Sun/Earth gate and the
            // other a design one; if both orders fit, the first branch wins. Example: channel
            // 10-20 with personality Sun on 20 and design Earth on 10 takes the second branch, so
            // mind is 20.
            val meetings = CHANNELS.mapNotNull { ch ->
                val (mind, body) = when {
                    sm.containsKey(ch.a) && se.containsKey(ch.b) -> ch.a to ch.b
                    sm.containsKey(ch.b) && se.containsKey(ch.a) -> ch.b to ch.a
                    else -> return@mapNotNull null
                }
                StoryMeeting(key(ch), mind, "${sm[mind]} и ${se[body]}")
            }

            // crossBefore is null when there is no previous chart, and both lists below are then empty.
            val crossBefore = previous?.let { crossChannels(n, it) }
            val lines = items.filter { it.kind == MineKind.LINE }
            // sortedByDescending on a Boolean puts fixed planets first and, being stable, keeps
            // the side and MONTH order inside each group.
            val orderedRest = unlinked.sortedByDescending { it.fix.isFixed }
            // Channels present in the previous chart but not now; returned below is the reverse.
            val leftChannels = crossBefore?.filterNot { crossNow.contains(it) } ?: emptyList()
            val returned = if (crossBefore == null) emptyList() else crossNow.filterNot { crossBefore.contains(it) }

            return LunarStoryReading(
                sunLG, earthLG, sunDG, earthDG,
                fix,
                mine,
                lines,
                charged,
                opens,
                centers,
                linked,
                orderedRest,
                meetings,
                leftChannels,
                returned
            )
        }

        // Channels completed by the lunar Sun/Earth gates together with natal or slow lunar gates,
        // leaving out channels already fully defined in the natal chart.
        internal fun crossChannels(natal: Chart, lunar: Chart): List<String> {
            val personal = natal.definition.activeGates
            val linked = lunar.activations
                .filter { it.planet == Planet.SUN || it.planet == Planet.EARTH }
                .mapTo(HashSet()) { it.gate }
            val ready = personal + linked + lunar.activations
                .filter { it.planet in SLOW }
                .map { it.gate }

            // Kept when not both ends are natal and one end is a lunar Sun/Earth gate while the
            // other is natal, lunar Sun/Earth or slow lunar. Example: natal gate 34 alone plus
            // lunar Sun on 20 gives "20-34".
            return CHANNELS
                .filter { ch ->
                    !(ch.a in personal && ch.b in personal) &&
                        (
                            ch.a in linked && ch.b in ready ||
                                ch.b in linked && ch.a in ready
                        )
                }
                .map { key(it) }
        }

        /**
         * Order-free key: gates 20 and 10 give "10-20" either way round.
         */
        private fun key(ch: ChannelDef) = "${minOf(ch.a, ch.b)}-${maxOf(ch.a, ch.b)}"

        /**
         * PERSONALITY wins if any item is personality; an empty list yields DESIGN.
         */
        private fun sideOf(items: List<Activation>) =
            if (items.any { it.side == Side.PERSONALITY }) Side.PERSONALITY else Side.DESIGN

        /**
         * Text used only to compare states; NEW and SLOW share one text, every other state uses
         * its name.
         */
        private fun MonthState.ourText() = when (this) {
            MonthState.NEW -> "new"
            MonthState.SLOW -> "new"
            else -> name
        }
    }
}
