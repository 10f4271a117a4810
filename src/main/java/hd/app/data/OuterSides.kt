/*
 * Reads the bundled slow-planet JSON with regular expressions rather than a JSON parser, turning
 * it into OuterSide entries and a computed value; both lazily share one cached text.
 */
package hd.app.data

import hd.engine.Planet

object OuterSides {
    /** Every outer side listed in the resource. */
    val all: List<OuterSide> by lazy {
        // Keys must appear in exactly this order; lastVia is matched but dropped, only side E
        // marks exalted, and unknown planet or state names throw.
        Regex("""\{"planet":"(\w+)","gate":(\d+),"line":(\d+),"side":"(\w)","state":"(\w+)","lastFrom":(\w+),"lastTo":(\w+),"lastVia":(?:\[[\d,]*\]|null),"until":(\w+),"next":(\w+)""")
            .findAll(text)
            .map { m ->
                val (planet, gate, line, side, state, from, to, until, next) = m.destructured
                OuterSide(
                    Planet.valueOf(planet),
                    gate.toInt(),
                    line.toInt(),
                    side == "E",
                    OuterSide.State.valueOf(state.uppercase()),
                    from.toIntOrNull(),
                    to.toIntOrNull(),
                    until = until.toIntOrNull(),
                    next = next.toIntOrNull(),
                )
            }
            .toList()
    }

    /**
     * A missing resource leaves no matches, so all is empty.
     */
    private val text: String by lazy { Resources.text("slow/in-world.json") ?: "" }

    fun of(planet: Planet) = all.filter { it.planet == planet }

    /** The resource's "computed" value, or empty when it has none. */
    val computed: String by lazy {
        Regex("\"computed\":\"([^\"]+)\"").find(text)?.groupValues?.get(1) ?: ""
    }
}
