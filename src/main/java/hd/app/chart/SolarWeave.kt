package hd.app.chart

import hd.engine.Activation
import hd.engine.Center
import hd.engine.Chart
import hd.engine.GATE_PARTNERS
import hd.engine.Planet
import hd.engine.Side

/**
 * Builds the solar-cycle "growth" and "fast" parts from the compound `cycle.solar` text keys
 * (`scope + slot + conds`): each part is a general text, one text per body and a sum,
 * with placeholders filled from the matching slot layers.
 */
class SolarWeave(
    private val natal: Chart,
    year: Chart,
    private val yearNumber: Int,
    private val big: String?,
    private val suit: String?,
    private val texts: Map<String, String>,
) {

    companion object {
        /** Fast bodies of the year. */
        val FAST: List<Planet> = listOf(Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS)
        /** Slow bodies of the year. */
        val SLOW: List<Planet> = listOf(
            Planet.JUPITER, Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
        )

        /** Key parts that form a layer's scope; the other parts are its conditions. */
        private val SCOPE = setOf("gate", "line", "planet", "side", "pace", "part")

        /** Leading verbs that are merged when several sum texts start with them. */
        private val SHARED_VERBS = setOf("", "", "")

        /** Slots that are said only once per part for a planet. */
        private val SHARED_SLOTS = setOf("flow", "role", "choice")

        private val PLACE = Regex("")
        private val SPACES = Regex(" {2,}")

        /** Text key of an activation's base fragment. */
        fun baseKey(a: Activation): String =
            solarKey(
                "gate" to a.gate.toString(),
                "line" to a.line.toString(),
                "planet" to a.planet.name.lowercase(),
                "side" to sideKey(a.side),
            )

        private fun sideKey(s: Side) = if (s == Side.DESIGN) "design" else "personality"
        private fun pace(p: Planet) = if (FAST.contains(p)) "fast" else if (SLOW.contains(p)) "slow" else "road"
    }

    private val mine: Set<Int> = natal.definition.activeGates
    private val acts: List<Activation> =
        year.activations.filter { it.planet != Planet.SUN && it.planet != Planet.EARTH }
    private val mark: String = solarMark(natal)
    private val open: List<String> =
        Center.values().filter { it !in natal.definition.definedCenters }.map { subjectId(it) }

    /** A compound slot key split into its scope and its conditions. */
    private class Layer(
        val key: String,
        val slot: String,
        val scope: Map<String, String>,
        val conds: Map<String, String>,
    )
    private val layers: List<Layer> = run {
        val fromTexts = texts.keys.filter { it.contains(" slot=") && it.startsWith("cycle.solar ") }
        val intro = texts[solarKey("list" to "layers", "part" to "intro")].orEmpty()
            .lines().filter { it.isNotBlank() }
            .map { "cycle.solar ${it.trim()} view=full" }
        (fromTexts + intro).distinct().map { k ->
            val pairs = k.removePrefix("cycle.solar ").removeSuffix(" view=full")
                .split(' ')
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            Layer(k, pairs.getValue("slot"),
                pairs.filterKeys { it in SCOPE }, pairs.filterKeys { it !in SCOPE && it != "slot" })
        }
    }

    /** Slow bodies, design first; each is followed by the other bodies on its gate. */
    val growthOrder: List<Activation> = run {
        val s = acts.filter { it.planet in SLOW }
        val p = s.filter { it.side == Side.DESIGN } + s.filter { it.side != Side.DESIGN }
        buildList {
            for (a in p) if (a !in this) { add(a); addAll(s.filter { b ->
                b.gate == a.gate && b !in this
            }.sortedBy { if (it.planet == a.planet) 0 else 1 }) }
        }
    }

    /** Fast bodies per side, ranked by their relation to the natal gates and grouped by gate. */
    val fastOrder: List<Activation> = run {
        val out = mutableListOf<Activation>()
        val planetOrder = listOf(Planet.MOON, Planet.VENUS, Planet.MARS, Planet.MERCURY)
        for (side in listOf(Side.DESIGN, Side.PERSONALITY)) {
            val s = acts.filter { it.side == side && it.planet in FAST }
                .sortedWith(compareBy({ rank(it) }, { planetOrder.indexOf(it.planet) }))
            for (a in s) if (a !in out) out += s.filter { it.gate == a.gate && it !in out }
        }
        out
    }

    /** 0: not my gate but a partner of one, 1: Moon, 2: my gate, 3: the rest. */
    private fun rank(a: Activation): Int = when {
        a.gate !in mine && GATE_PARTNERS[a.gate - 1].any { it in mine } -> 0
        a.planet == Planet.MOON -> 1
        a.gate in mine -> 2
        else -> 3
    }

    fun growth(): String? = chevron("growth", growthOrder)

    fun fast(): String? = chevron("fast", fastOrder)

    /** The general part, each body, the sum and the closing of a part.
     *  `null` when the general part or a body has no text. */
    private fun chevron(part: String, items: List<Activation>): String? {
        val general = texts[solarKey("part" to part)] ?: return null
        val parts = items.map { texts[baseKey(it)] ?: return null }
        val all = HashSet<Int>()
        val shared = Shared(items, layers.any { it.slot == "sum" && fits(it, mapOf("part" to part), null, false) })
        // A gate seen a second time is woven as "again".
        val bodies = items.mapIndexed { i, a ->
            weave(parts[i], scopeOf(a), a, !all.add(a.gate), shared)
        }
        val sum = if (shared.hand) slot("sum", mapOf("part" to part), null, false) else sumOf(part, items)
        val closing = texts[solarKey("part" to "$part-end")]
        return (listOf(weave(general, mapOf("part" to part), null, false)) + bodies
            + sum + closing.orEmpty())
            .filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /** The «Если сложить» section from each body's sum text: design bodies first, then
     *  personality, with shared verbs merged. Empty when a body has no sum text. */
    private fun sumOf(part: String, items: List<Activation>): String {
        if (items.isEmpty()) return ""
        val parts = items.map {
            texts[solarKey("gate" to "${it.gate}", "line" to "${it.line}", "planet" to it.planet.name.lowercase(),
                "side" to sideKey(it.side), "slot" to "sum")] ?: return ""
        }
        val design = mergedShared(items.indices.filter { items[it].side == Side.DESIGN }.map { parts[it] })
        val personality = mergedShared(items.indices.filter { items[it].side != Side.DESIGN }.map { parts[it] })
        val growth = part == "growth"
        val designLead = if (growth) "" else "В жизни"
        val personalityLead = if (growth) "В понимании" else "Во взгляде"
        val bits = arrayOf(
            if (design.isEmpty()) null else "$designLead${joinList(design)}.",
            if (personality.isEmpty()) null
            else "$personalityLead ${if (design.isEmpty()) "" else ""} ${joinList(personality)}.",
        )
        return "## Если сложить\n\n" + bits.filterNotNull().joinToString(" ")
    }

    private fun joinList(l: List<String>) = when {
        l.size == 1 -> l[0]
        else -> l.dropLast(1).joinToString(", ") +
            (if (l[l.size - 2].contains(',')) "" else "") + l.last()
    }

    /** Texts that start with the same shared verb are merged: the verb once, then their
     *  objects as one list. The other texts stay as they are. */
    private fun mergedShared(l: List<String>): List<String> {
        val buckets = LinkedHashMap<String, MutableList<String>>()
        for (s in l) {
            val verb = s.substringBefore(' ')
            buckets.getOrPut(if (verb in SHARED_VERBS && s.contains(' ')) verb else s) { mutableListOf() }.add(s)
        }
        val (same, diff) = buckets.entries.partition { it.key in SHARED_VERBS && it.value.size > 1 }
        return diff.map { it.value.first() } +
            same.map { (verb, objs) -> "$verb ${joinList(objs.map { it.substringAfter(' ') })}" }
    }

    /** scope переменных слота = его компаунд (минус part). */
    private fun scopeOf(a: Activation): Map<String, String> = mapOf(
        "gate" to "${a.gate}", "line" to "${a.line}", "planet" to a.planet.name.lowercase(),
        "side" to sideKey(a.side), "pace" to pace(a.planet),
    )

    /** Fills every placeholder of [base] with its slot. Each line is trimmed and its repeated
     *  spaces collapsed; empty lines and empty paragraphs are dropped. */
    private fun weave(base: String, scope: Map<String, String>, act: Activation?,
                      again: Boolean, shared: Shared? = null): String =
        base.split("\n\n").map { para ->
            para.lines().map { l ->
                PLACE.replace(l) { slot(it.groupValues[1], scope, act, again, shared) }
                    .replace(SPACES, " ").trim()
            }.filter { it.isNotEmpty() }.joinToString("\n")
        }.filter { it.isNotEmpty() }.joinToString("\n\n")

    private fun fits(l: Layer, scope: Map<String, String>, act: Activation?, again: Boolean) =
        l.scope.all { (k, v) -> scope[k] == v } && l.conds.all { (k, v) -> holds(k, v, act, again) }

    private fun slot(name: String, scope: Map<String, String>, act: Activation?,
                     again: Boolean, shared: Shared? = null): String {
        var fit = layers.filter { l ->
            l.slot == name && fits(l, scope, act, again) &&
                (name != "" || !again || "again" in l.conds) && (shared?.allows(l) ?: true)
        }
        // When a layer names an exact number under this condition, the "other" layers drop out.
        if (fit.any { it.conds[""]?.toIntOrNull() != null })
            fit = fit.filterNot { it.conds[""] == "other" }
        // Per set of conditions the layer with the widest scope wins.
        val chosen = fit.groupBy { it.conds }.values
            .map { g -> g.maxWith(compareBy<Layer>({ it.scope.size }, { it.key })) }
            .sortedWith(compareBy<Layer>({ it.conds.size }, { it.key }))
        chosen.forEach { shared?.said(it) }
        // List items go on separate lines.
        val f = chosen.mapNotNull { texts[it.key] }
        return f.joinToString(if (f.any { it.startsWith("- ") }) "\n" else " ")
    }

    /** Checks one layer condition [name]=[value] against the natal chart, the year and [act]. */
    private fun holds(name: String, value: String, act: Activation?, again: Boolean): Boolean = when (name) {
        "" -> big == value
        "" -> act != null && when {
            value == "" -> act.gate in mine
            value == "other" -> act.gate !in mine && GATE_PARTNERS[act.gate - 1].any { it in mine }
            value == "none" -> act.gate !in mine && GATE_PARTNERS[act.gate - 1].none { it in mine }
            else -> value.toIntOrNull()?.let { act.gate !in mine && it in mine &&
                it in GATE_PARTNERS[act.gate - 1] } == true
        }
        "has" -> value.toIntOrNull()?.let { it in mine } == true
        "also" -> acts.any { b -> b !== act && "${b.gate}-${sideKey(b.side)}-${pace(b.planet)}" == value }
        "open" -> value in open
        "road" -> acts.any { pace(it.planet) == "road" && "${sideKey(it.side)}-${it.gate}" == value }
        "role" -> suit != null && if ("-" in value) suit == value else value in suit.split(' ')
        "year" -> value == "$yearNumber"
        "again" -> value == if (again) "yes" else ""
        "chart" -> value == mark
        /** `planet-gate` or `planet-gate.line` of a natal activation. */
        "natal" -> {
            val b = value.substringAfter('-')
            natal.activations.any { it.planet.name.lowercase() == value.substringBefore('-') &&
                b == (if ("." in b) "${it.gate}.${it.line}" else "${it.gate}") }
        }
        "authority" -> natal.authority.name.lowercase() == value
        else -> false
    }

    /** Keeps shared slots (per planet, not per line) from being said more than once in a part. */
    private inner class Shared(private val items: List<Activation>, val hand: Boolean) {
        private val told = HashSet<String>()
        fun allows(l: Layer): Boolean {
            if (!shared(l)) return true
            if (hand || l.key in told) return false
            // A body that has its own line layer for this slot does not take the shared one.
            for (a in items) if (fits(l, scopeOf(a), a, false) && layers.any { it.slot == l.slot &&
                "line" in it.scope && fits(it, scopeOf(a), a, false) }) return false
            return true
        }
        /** Marks a shared layer as told. */
        fun said(l: Layer) { if (shared(l)) told.add(l.key) }
        private fun shared(l: Layer) =
            l.slot in SHARED_SLOTS && "planet" in l.scope && "line" !in l.scope
    }
}
