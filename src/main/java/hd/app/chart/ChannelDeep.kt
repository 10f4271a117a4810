/*
 * Builds string keys that describe a channel's deep layer from the chart's activations.
 * channelDeep walks both gates in the order from deepOrder and pairs every active line of gate a
 * with every active line of gate b into story keys. For each pair it adds tail keys for exaltation
 * or detriment fixings by planets on the channel's other gate. It also builds per-side line keys
 * and keys for active gates that share a center with a channel end but lie in no defined channel.
 * deepStory later splices the looked-up tail texts into a story ahead of its closing quote block.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.ChannelDef
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.Planet
import hd.engine.Side
import hd.engine.fixingOf

data class ChannelDeep(
    val story: String,
    val more: List<String>,
    val tails: Map<String, List<String>>,
    val mind: List<String>,
    val body: List<String>,
    val conditions: List<String>,
)

// Канали, у яких глибокий шар іде від воріт b до воріт a.
private val FIRST_BIGGER = setOf(
    "2-14", "3-60", "4-63", "6-59", "9-52", "10-34", "10-57", "12-22", "16-48", "18-58", "20-34",
    "20-57", "23-43", "24-61", "25-51", "26-44", "28-38", "30-41", "32-54", "35-36", "42-53", "47-64"
)

/**
 * Keys listed in FIRST_BIGGER put gate b first; tail, endLines and dangling all follow this order.
 */
fun deepOrder(ch: ChannelDef): List<Int> = if (ch.key in FIRST_BIGGER) listOf(ch.b, ch.a) else listOf(ch.a, ch.b)

/** Порядок планет, за яким сортуються активації одних воріт. */
private val WEIGHT = listOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE) +
    listOf(Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS, Planet.JUPITER, Planet.SATURN,
           Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO)

fun channelDeep(ch: ChannelDef, definition: Definition): ChannelDeep {
    val activations = definition.activations
    val order = deepOrder(ch)
    val base = "channel.${ch.key}"

    // Активації воріт: за вагою планети, при рівності — Personality перед Design.
    fun on(gate: Int): List<Activation> = activations.filter { it.gate == gate }
        .sortedWith(compareBy<Activation>({ WEIGHT.indexOf(it.planet) }, { if (it.side == Side.PERSONALITY) 0 else 1 }))

    /**
     * distinct keeps the first occurrence, so lines stay in planet-weight order from on.
     */
    fun lines(gate: Int) = on(gate).map { it.line }.distinct()

    fun storyKey(pair: Pair<Int, Int>) =
        "$base lines=${pair.first}-${pair.second}"

    // Чим зафіксована лінія на кінці: планетою з протилежних воріт каналу.
    fun fixedBy(gate: Int, line: Int): List<String> {
        val other = if (gate == ch.a) ch.b else ch.a
        // The fixing planets are looked up on the other gate, not on the gate that owns the line.
        val f = fixingOf(gate, line)
        return listOfNotNull(
            "exaltation".takeIf { f.exaltation != null && activations.any { it.gate == other && it.planet == f.exaltation } },
            "detriment".takeIf { f.detriment != null && activations.any { it.gate == other && it.planet == f.detriment } }
        )
    }

    fun tail(pair: Pair<Int, Int>): List<String> {
        val (lineA, lineB) = pair
        val tail = mutableListOf<String>(); val fixedEnds = mutableListOf<Int>()
        order.map { end -> if (end == ch.a) end to lineA else end to lineB }.forEach { (end, line) ->
            val fixes = fixedBy(end, line)
            if (fixes.isNotEmpty()) {
                fixedEnds += end
                for (fix in fixes) {
                    tail += "$base end=$end fix=$fix line=$line"
                }
                // With a single fix, the missing opposite fixing is checked against planets on the
                // same gate as the line.
                if (fixes.size == 1) {
                    // Протилежна фіксація від планети на тих самих воротах.
                    val rev = if (fixes[0] == "exaltation") fixingOf(end, line).detriment
                              else fixingOf(end, line).exaltation
                    if (rev != null && activations.any { it.gate == end && it.planet == rev }) {
                        tail += "channel.fix case=both"
                    }
                }
            }
        }
        // Each end is recorded once at most, so a size of two means both ends were fixed.
        if (fixedEnds.size == 2) tail += "channel.fix case=mutual"
        return tail
    }

    fun sideKey(gate: Int, line: Int, side: Side) =
        "$base end=$gate line=$line side=${if (side == Side.DESIGN) "design" else "personality"}"

    val linesA = lines(ch.a)
    val linesB = lines(ch.b)
    /**
     * Every line of a is paired with every line of b: lines [2,5] and [3] give (2,3) and (5,3).
     */
    val lineCombos = linesA.flatMap { la -> linesB.map { lb -> la to lb } }

    /**
     * distinct collapses several planets that share the same gate, line and side into one key.
     */
    val endLines = order.flatMap { end -> on(end).map { Triple(end, it.line, it.side) } }.distinct()

    // Активні воріта в центрі кожного кінця, що не входять у жоден визначений канал.
    val dangling = mutableListOf<String>()
    order.forEach { end ->
        val center = GATE_CENTER[end - 1]
        definition.activeGates
            .filter { it != ch.a && it != ch.b && GATE_CENTER[it - 1] == center }
            .sorted()
            .filterNot { g -> definition.definedChannels.any { g in listOf(it.a, it.b) } }
            .forEach { g -> dangling += "$base end=$end with=$g" }
    }

    /**
     * The first pair becomes the main story, and the remaining pairs go to more. tails maps each
     * pair's story key to its fix keys.
     */
    return ChannelDeep(
        story = storyKey(lineCombos.first()),
        more = lineCombos.drop(1).map { storyKey(it) },
        tails = lineCombos.associate { storyKey(it) to tail(it) },
        mind = endLines.filter { it.third == Side.PERSONALITY }
            .map { sideKey(it.first, it.second, it.third) },
        body = endLines.filter { it.third == Side.DESIGN }
            .map { sideKey(it.first, it.second, it.third) },
        conditions = dangling
    )
}

/** Вставляє tails перед кінцевим блоком цитат («> ») історії. */
fun deepStory(story: String, tails: List<String>): String {
    if (tails.isEmpty()) return story
    val lines = story.trimEnd().lines()
    // The split falls right after the last line that is neither a quote nor blank. If every line
    // is a quote or blank, indexOfLast gives -1 and split is 0.
    val split = lines.indexOfLast { !it.startsWith("> ") && it.isNotBlank() } + 1
    val spacer = lines.drop(split).joinToString("\n").trim()
    // For example, "A\n\n> q" with tails [t] gives "A\n\nt\n\n> q".
    return (listOf(lines.take(split).joinToString("\n").trimEnd()) + tails +
        listOfNotNull(spacer.ifEmpty { null })).joinToString("\n\n")
}
