package hd.engine

import kotlin.math.max
import kotlin.math.min

object Events {

    /**
     * События каналов за промежуток, в порядке возникновения.
     *
     * Собственные каналы дизайна сюда не входят: они стоят с рождения и не обрываются транзитом,
     * событием они не бывают. planets — какие транзитные планеты вообще учитывать; по умолчанию
     * берётся то, что реально умеет эфемерис, но можно сузить.
     */
    fun channelEvents(
        ephemeris: Ephemeris,
        definition: Definition,
        fromJd: Double,
        toJd: Double,
        planets: Collection<Planet> = ephemeris.available
    ): List<ChannelEvent> {
        require(toJd > fromJd) { "пустой промежуток: $fromJd..$toJd" }

        val candidates = CHANNELS.filter { it !in definition.definedChannels }
        if (candidates.isEmpty()) return emptyList()

        // Everything below uses the clamped bounds, including the started-before flag.
        val span = ephemeris.clampWindow(fromJd, toJd) ?: return emptyList()
        val start = span.first
        val end = span.second

        val holds = holdsByGate(ephemeris, definition, start, end, planets)
        val gaps = Splits.gaps(definition)

        val out = ArrayList<ChannelEvent>()
        for (channel in candidates) {
            val first = holds[channel.a].orEmpty()
            val second = holds[channel.b].orEmpty()
            if (first.isEmpty() || second.isEmpty()) continue

            for (a in first) for (b in second) {
                // natal↔natal — не событие: такая пара стоит с рождения
                if (a.source == HoldSource.NATAL && b.source == HoldSource.NATAL) continue
                // Every pair of overlapping holds gives its own event, so one channel can produce
                // several events in the window.
                val over = overlap(a, b, start, end) ?: continue
                out += build(channel, a, b, over, definition, gaps, start)
            }
        }

        // Ties on start are broken by channel key, so the order does not depend on HashMap
        // iteration.
        return out.sortedWith(compareBy({ it.startJd }, { it.channel.key }))
    }

    /*
     * hold — непрерывное владение воротами конкретной планетой.
     */
    private fun holdsByGate(
        ephemeris: Ephemeris,
        definition: Definition,
        fromJd: Double,
        toJd: Double,
        planets: Collection<Planet>
    ): Map<Int, List<Hold>> {
        val out = HashMap<Int, MutableList<Hold>>()

        // Натальные ворота держатся с начала окна и не обрываются.
        for (gate in definition.activeGates) {
            // This throws if an active gate has no activation. When several planets share a gate,
            // only the first one's planet is recorded.
            val byGate = definition.activations.first { it.gate == gate }
            out.addHold(Hold(gate, byGate.planet, HoldSource.NATAL, fromJd, null))
        }

        val ingresses = Transits.ingresses(ephemeris, fromJd, toJd, planets)
        val byPlanet = ingresses.groupBy { it.planet }
        val sky0 = ephemeris.longitudes(fromJd).expanded()

        for (planet in planets) {
            // getValue throws if a requested planet is missing from the longitudes at fromJd.
            var gate = Wheel.positionOf(sky0.getValue(planet)).gate
            var segStart = fromJd
            // Hops are sorted by time, so each segment runs from the previous hop to this one with
            // no gaps.
            for (hop in byPlanet[planet].orEmpty().sortedBy { it.jd }) {
                out.addHold(Hold(gate, planet, HoldSource.TRANSIT, segStart, hop.jd))
                gate = hop.toGate
                segStart = hop.jd
            }
            // The last segment stays open because the planet is still in that gate at the window
            // end.
            out.addHold(Hold(gate, planet, HoldSource.TRANSIT, segStart, null))
        }
        return out
    }

    private fun MutableMap<Int, MutableList<Hold>>.addHold(hold: Hold) {
        getOrPut(hold.gate) { ArrayList() }.add(hold)
    }

    /** Пересечение двух держаний; null — если не сошлись, это норма, а не ошибка. */
    private fun overlap(a: Hold, b: Hold, fromJd: Double, toJd: Double): Pair<Double, Double?>? {
        val s = max(a.startJd, b.startJd)
        // A hold with no end is treated as lasting until the window end.
        val e = min(a.endJd ?: toJd, b.endJd ?: toJd)
        // Touching holds are rejected: a hop ends one hold exactly where the next begins, so a
        // zero-length overlap is not an event.
        if (e <= s) return null
        // обрезанный краём окна конец — не снятие, событие не подтверждено
        return s to if (e < toJd) e else null
    }

    private fun build(
        channel: ChannelDef,
        a: Hold,
        b: Hold,
        overlap: Pair<Double, Double?>,
        definition: Definition,
        gaps: List<Gap>,
        fromJd: Double
    ): ChannelEvent {
        val ca = GATE_CENTER[channel.a - 1]
        val cb = GATE_CENTER[channel.b - 1]

        // Не определённые в дизайне центры канала — с их состоянием.
        val uncoloured = setOf(ca, cb).filter { !definition.isDefined(it) }

        val newCenters = uncoloured.associateWith { definition.stateOf(it) }
        val kind = if (a.source == HoldSource.TRANSIT && b.source == HoldSource.TRANSIT)
            EventKind.TRANSIT_TO_TRANSIT else EventKind.TRANSIT_TO_NATAL

        val (startJd, endJd) = overlap

        // Разрыв ищется, только если оба центра определены и между собой не связаны.
        val split = if (newCenters.isEmpty() && !definition.connected(ca, cb)) {
            // Only the first matching gap is kept.
            gaps.firstOrNull { gap ->
                (ca in gap.areaA && cb in gap.areaB) || (ca in gap.areaB && cb in gap.areaA)
            }
        } else null

        // For a transit-to-natal event, the started-before flag is set when the transit hold was
        // already there at the window start, since natal holds begin at fromJd.
        return ChannelEvent(
            channel,
            kind,
            a,
            b,
            startJd,
            endJd,
            startJd <= fromJd,
            newCenters,
            split
        )
    }
}
