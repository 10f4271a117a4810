/*
 * Turns one chart center into either a structured breakdown (centerDeep) or a short plain-text
 * teaser (centerTeaser). Which content it picks depends on whether the center is defined, partly
 * open or completely open. The breakdown is a list of headings and text references, and textKey
 * builds each reference's key from a subject plus facets; phased later trims a fetched text to the
 * life phases a DeepText asks for. Both paths reuse the same derived facts from gatesIn, sideCode,
 * definedSide, partners and thinking, which map gates to centers through GATE_CENTER indexed by
 * gate number minus one. The label maps are read with getValue, so each must hold every key its
 * callers can produce.
 */
package hd.app.chart

import hd.app.data.Content
import hd.engine.Activation
import hd.engine.Center
import hd.engine.CenterState
import hd.engine.Chart
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Side

/** Subject текстов по отдельным воротам. */
const val GATE_SUBJECT = "center.gate"

/** Заголовки фаз для текстов об узлах. */
val NODE_PHASES = listOf("До середины жизни", "После середины жизни")

/** Заголовки фаз крыши (0 до крыши, 1 на крыше, 2 спуск). */
val ROOF_PHASES = listOf("До крыши", "На крыше", "Спуск с крыши")

/** Каналы мыслительных контуров → код контура. */
private val THINKING = mapOf(
    setOf(63, 4) to "logic",
    setOf(17, 62) to "logic",
    setOf(64, 47) to "abstract",
    setOf(11, 56) to "abstract",
    setOf(61, 24) to "knowing",
    setOf(43, 23) to "knowing",
)

/**
 * Keys are exactly the three codes sideCode can return, so getValue on a sideCode result never
 * misses.
 */
val OPEN_SIDE = mapOf(
    "personality" to "это вы за собой знаете",
    "design" to "этого вы за собой не видите",
    "both" to "это вы отчасти знаете, отчасти видят другие",
)

/**
 * Only personality and design appear here; lights and lightsLine look it up per single activation,
 * never with "both".
 */
private val SIDE_GEN = mapOf(
    "personality" to "личности",
    "design" to "дизайна",
)

/**
 * Used by definedDeep as the label above each undefined partner center's pair text.
 */
val OPEN_LABEL = mapOf(
    Center.HEAD to "Головной центр открыт",
    Center.AJNA to "Аджна открыта",
    Center.THROAT to "Горловой центр открыт",
    Center.G to "Центр Джи открыт",
    Center.HEART to "Сердечный центр открыт",
    Center.SPLEEN to "Селезёночный центр открыт",
    Center.SOLAR_PLEXUS to "Солнечное сплетение открыто",
    Center.SACRAL to "Сакральный центр открыт",
    Center.ROOT to "Корневой центр открыт",
)

/**
 * Instrumental forms for the teaser's partner line that follows "связь с".
 */
private val WITH = mapOf(
    Center.HEAD to "головным центром",
    Center.AJNA to "аджной",
    Center.THROAT to "горловым центром",
    Center.G to "центром Джи",
    Center.HEART to "сердечным центром",
    Center.SPLEEN to "селезёночным центром",
    Center.SOLAR_PLEXUS to "солнечным сплетением",
    Center.SACRAL to "сакральным центром",
    Center.ROOT to "корневым центром",
)

/**
 * Keyed by the circuit codes that thinking can return.
 */
private val THINKING_LINE = mapOf(
    "logic" to "Как вы думаете: логикой, через проверку и закономерность",
    "abstract" to "Как вы думаете: через опыт, через то, что прожито",
    "knowing" to "Как вы думаете: внезапным знанием, которое приходит целиком",
)

/**
 * Used only by the teaser; unlike centerTypeCode, manifesting generators get their own wording
 * here.
 */
private val TYPE_GEN = mapOf(
    HdType.MANIFESTOR to "манифестора",
    HdType.GENERATOR to "генератора",
    HdType.MANIFESTING_GENERATOR to "манифестирующего генератора",
    HdType.PROJECTOR to "проектора",
    HdType.REFLECTOR to "рефлектора",
)

/**
 * Short names joined with commas in the teaser's list of open centers.
 */
private val OPEN_NAME = mapOf(
    Center.HEAD to "головным",
    Center.AJNA to "аджной",
    Center.THROAT to "горловым",
    Center.G to "Джи",
    Center.HEART to "сердечным",
    Center.SPLEEN to "селезёночным",
    Center.SOLAR_PLEXUS to "солнечным сплетением",
    Center.SACRAL to "сакральным",
    Center.ROOT to "корневым",
)

/**
 * Оставляет в тексте (абзацы через пустую строку) только выбранные фазы:
 * раздел под заголовком `## <фаза>`, которая не выбрана, выбрасывается вместе
 * с заголовком. Последняя цитата (`> `) из выброшенных разделов
 * добавляется в конец, если в оставшемся тексте цитаты нет. При `NONE` или
 * без номера фазы текст возвращается целиком.
 */
fun phased(text: String, phases: DeepPhases, roof: Int?, node: Int?): String {
    // NONE returns before any splitting; the list picked here is the set of headings that count as
    // phase sections at all.
    val phaseTitles = when (phases) {
        DeepPhases.NONE -> return text
        DeepPhases.ROOF -> ROOF_PHASES
        DeepPhases.NODE -> NODE_PHASES
    }
    // Node phase 1 keeps both node sections, 0 keeps only the first, and any other value keeps
    // only the second. Example with roof=1: paragraphs "intro", "## До крыши", "A", "> q", "## На
    // крыше", "B" become "intro", "## На крыше", "B", "> q", since the only quote came from a
    // dropped section.
    val keep = when (phases) {
        DeepPhases.ROOF -> {
            // `roofPhase` must be a valid index into ROOF_PHASES, or the lookup throws.
            val roofPhase = roof ?: return text
            listOf(ROOF_PHASES[roofPhase])
        }

        else -> {
            // A missing node phase returns the text untouched, just as a missing roof phase does.
            val nodePhase = node ?: return text
            when (nodePhase) {
                0 -> listOf(NODE_PHASES[0])
                1 -> NODE_PHASES
                else -> listOf(NODE_PHASES[1])
            }
        }
    }
    val out = mutableListOf<String>()
    var cut = false
    var quote: String? = null
    // Paragraphs are separated by a line break, optional spaces or tabs, and another line break.
    // Paragraphs before the first heading are always kept because cut starts false.
    for (para in text.split(Regex("\n[ \t]*\n"))) {
        if (para.startsWith("## ")) {
            val head = para.removePrefix("## ").trim()
            // Matching is by prefix, so a heading may carry extra words after the phase title. A
            // heading that names no phase title sets cut to false, ending any dropped section.
            cut = phaseTitles.any { head.startsWith(it) } && keep.none { head.startsWith(it) }
            if (cut) continue
        } else if (cut) {
            // Only the last quote paragraph of all dropped sections survives, each later one
            // overwriting the earlier.
            if (para.startsWith("> ")) quote = para
            continue
        }
        out.add(para)
    }
    // The rescued quote goes at the very end, after whatever the last kept section was.
    if (quote != null && out.none { it.startsWith("> ") }) {
        out.add(quote)
    }
    return out.joinToString("\n\n")
}

/**
 * Ключ текста: subject, затем фасеты по алфавиту имени фасета и в конце
 * `view=full`, через пробел.
 */
fun textKey(subject: String, vararg facets: String): String =
    (listOf(subject) +
        facets.sortedWith(compareBy { it.substringBefore('=') }) +
        "view=full").joinToString(" ")

/** Глубокий разбор центра: раскладка для определённого или открытого центра. */
fun centerDeep(chart: Chart, center: Center): List<DeepItem> =
    if (chart.definition.stateOf(center) == CenterState.DEFINED) definedDeep(chart, center)
    else openDeep(chart, center)

/**
 * Builds the section for a center that is not defined: a state text, then a block per dormant
 * gate, then the profile and strategy sections every open center gets.
 */
private fun openDeep(chart: Chart, center: Center): List<DeepItem> {
    val out = mutableListOf<DeepItem>()
    val def = chart.definition
    val subject = "center.${subjectId(center)}"
    out.add(DeepHead(worksTitle(center), DeepLevel.SECTION))
    // A completely open center has no gates to list, so it gets a single state=empty text.
    if (def.stateOf(center) == CenterState.COMPLETELY_OPEN) {
        out.add(
            DeepText(
                subject,
                textKey(subject, "state=empty"),
            )
        )
    } else {
        // Otherwise the gates facet only distinguishes one gate from several.
        val gates = gatesIn(chart, center)
        out.add(
            DeepText(
                subject,
                textKey(subject, "gates=${if (gates.size == 1) "one" else "many"}", "state=open"),
            )
        )
        // Shared across all gates of this center, so a Sun, Earth or node text appears once even
        // if several gates carry the same planet and side; the keys omit the gate.
        val seen = mutableSetOf<String>()
        for (gate in gates) {
            val acts = chart.activations.filter { it.gate == gate }
            // A gate with no activations gets "design" from sideCode.
            val side = sideCode(acts)
            out.add(
                DeepHead(
                    dormantTitle(gate),
                    DeepLevel.BLOCK,
                    "$gate · ${OPEN_SIDE.getValue(side)}",
                )
            )
            // Three texts per gate under the gate subject: the general gate text, the text for the
            // side that activates it, and a return text under its own label.
            out.add(DeepText(GATE_SUBJECT, textKey(GATE_SUBJECT, "gate=$gate")))
            out.add(
                DeepText(
                    GATE_SUBJECT,
                    textKey(GATE_SUBJECT, "gate=$gate", "side=$side"),
                )
            )
            out.add(DeepHead("Как вернуться к себе", DeepLevel.LABEL))
            out.add(
                DeepText(
                    GATE_SUBJECT,
                    textKey(GATE_SUBJECT, "gate=$gate", "part=return"),
                )
            )
            out.addAll(lights(acts, subject, "open", seen))
        }
    }
    out.addAll(profileAndStrategy(chart, center))
    return out
}

/**
 * Builds the section for a defined center. For the authority center the know, fill and
 * open-neighbour sections are skipped, leaving lights, how people see it and strategy.
 */
private fun definedDeep(chart: Chart, center: Center): List<DeepItem> {
    val out = mutableListOf<DeepItem>()
    val def = chart.definition
    val subject = "center.${subjectId(center)}"
    // Comparing this with center decides most branches below.
    val auth = Derived.authorityCenter(chart.authority)
    val side = definedSide(chart, center)
    if (center != auth) {
        out.add(DeepHead(knowTitle(center), DeepLevel.SECTION))
        out.add(DeepText(subject, textKey(subject, "side=$side", "state=defined")))
        // Центр со стороны дизайна: по тексту на каждый другой определённый
        // центр со стороны личности (кроме центра авторитета).
        if (side == "design") {
            // Each other defined center whose own side is purely personality gets one known= text;
            // centers defined from both sides do not qualify.
            for (known in Center.entries) {
                if (known == center || known == auth ||
                    !def.isDefined(known) ||
                    definedSide(chart, known) != "personality"
                ) continue
                out.add(
                    DeepText(
                        subject,
                        textKey(subject, "known=${subjectId(known)}", "state=defined"),
                    )
                )
            }
        }
        // Partners and thinking circuits feed a single fill section, emitted only when at least
        // one of them produced a text.
        val parts = partners(chart, center).filter { it != auth }
        val fill = parts.map {
            DeepText(subject, textKey(subject, "state=defined", "with=${subjectId(it)}"))
        } + thinking(chart, center).map {
            DeepText(subject, textKey(subject, "circuit=$it", "state=defined"))
        }
        if (fill.isNotEmpty()) {
            out.add(DeepHead(fillTitle(center), DeepLevel.SECTION))
            out.addAll(fill)
        }
    }
    // A fresh seen set is enough here, since a defined center calls lights only once.
    val acts = chart.activations.filter { GATE_CENTER[it.gate - 1] == center }
    out.addAll(lights(acts, subject, "defined", mutableSetOf()))
    out.add(DeepHead("Как это видят люди", DeepLevel.SECTION))
    // A side of "both" passes both checks, so both profile lines are emitted; each is phased by
    // roof.
    if (side != "design")
        out.add(
            DeepText(
                subject,
                textKey(subject, "line=${chart.profile.personality}", "side=personality", "state=defined"),
                DeepPhases.ROOF,
            )
        )
    if (side != "personality")
        out.add(
            DeepText(
                subject,
                textKey(subject, "line=${chart.profile.design}", "side=design", "state=defined"),
                DeepPhases.ROOF,
            )
        )
    out.add(DeepHead("В вашей стратегии", DeepLevel.SECTION))
    out.add(DeepText(subject, textKey(subject, "state=defined", "type=${centerTypeCode(chart.type)}")))
    if (center != auth) {
        // Every center that is not defined, in enum order, gets a pair text.
        val open = Center.entries.filter { !def.isDefined(it) }
        if (open.isNotEmpty()) {
            out.add(DeepHead(openNearTitle(center), DeepLevel.SECTION))
            for (partner in open) {
                // The pair subject always names the lower-ordinal center first, so both orderings
                // share one text, and the state says which end is defined. Example: center ordinal
                // 5 with partner ordinal 2 gives pair.<partner>-<center> with state open-defined.
                val pair =
                    if (center.ordinal < partner.ordinal) center to partner else partner to center
                val psubject =
                    "pair.${subjectId(pair.first)}-${subjectId(pair.second)}"
                val state = if (pair.first == center) "defined-open" else "open-defined"
                out.add(DeepHead(OPEN_LABEL.getValue(partner), DeepLevel.LABEL))
                out.add(DeepText(psubject, textKey(psubject, "state=$state")))
            }
        }
    }
    return out
}

/** Блоки Солнца/Земли и узлов; повторяющиеся ключи из `seen` пропускаются. */
private fun lights(
    acts: List<Activation>,
    subject: String,
    state: String,
    seen: MutableSet<String>,
): List<DeepItem> {
    // Sun and Earth blocks come first, then node blocks; the key omits the gate, so activations
    // from different gates can collide.
    val out = mutableListOf<DeepItem>()
    // false sorts before true, so testing inequality puts Sun before Earth and personality before
    // design.
    val mine = acts
        .filter { it.planet == Planet.SUN || it.planet == Planet.EARTH }
        .sortedWith(compareBy({ it.planet != Planet.SUN }, { it.side != Side.PERSONALITY }))
    for (a in mine) {
        val cross = if (a.planet == Planet.SUN) "sun" else "earth"
        val side = if (a.side == Side.PERSONALITY) "personality" else "design"
        val key = textKey(subject, "cross=$cross", "side=$side", "state=$state")
        // seen.add returns false for a key already present, so a duplicate is skipped together
        // with its heading.
        if (seen.add(key)) {
            out.add(
                DeepHead(
                    "Здесь — главное в вас",
                    DeepLevel.BLOCK,
                    (if (cross == "sun") "Солнце " else "Земля ") + SIDE_GEN.getValue(side),
                )
            )
            out.add(DeepText(subject, key))
        }
    }
    val nodes = acts
        .filter { it.planet == Planet.SOUTH_NODE || it.planet == Planet.NORTH_NODE }
        .sortedWith(compareBy { it.planet != Planet.SOUTH_NODE })
    for (a in nodes) {
        val node = if (a.planet == Planet.SOUTH_NODE) "south" else "north"
        val key = textKey(subject, "node=$node", "state=$state")
        if (seen.add(key)) {
            out.add(
                DeepHead(
                    "Здесь же — ваша дорога",
                    DeepLevel.BLOCK,
                    if (node == "south") "Южный узел" else "Северный узел",
                )
            )
            // Node texts are split by life phase, unlike the Sun and Earth texts.
            out.add(DeepText(subject, key, DeepPhases.NODE))
        }
    }
    return out
}

/**
 * The closing sections for open centers; the profile text is keyed by both profile numbers and
 * phased by roof.
 */
private fun profileAndStrategy(chart: Chart, center: Center): List<DeepItem> {
    val subject = "center.${subjectId(center)}"
    return listOf(
        DeepHead("В вашем профиле ${chart.profile}", DeepLevel.SECTION),
        DeepText(
            subject,
            textKey(subject, "profile=${chart.profile.personality}-${chart.profile.design}", "state=open"),
            DeepPhases.ROOF,
        ),
        DeepHead("В вашей стратегии", DeepLevel.SECTION),
        DeepText(subject, textKey(subject, "state=open", "type=${centerTypeCode(chart.type)}")),
    )
}

/** ---- производные ---- */

/** Видимые ворота центра, по номеру. */
fun gatesIn(chart: Chart, center: Center): List<Int> =
    chart.definition.activeGates.filter { GATE_CENTER[it - 1] == center }.sorted()

/** Сторона пучка: личность / дизайн / обе. */
fun sideCode(acts: Collection<Activation>): String {
    val hasP = acts.any { it.side == Side.PERSONALITY }
    val hasD = acts.any { it.side == Side.DESIGN }
    // Empty input has neither side and falls through to "design".
    return if (hasP && hasD) "both" else if (hasP) "personality" else "design"
}

/** Сторона определённого центра по активациям ворот его определённых каналов. */
fun definedSide(chart: Chart, center: Center): String =
    sideCode(
        chart.definition.definedChannels
            .flatMap { listOf(it.a, it.b) }
            .filter { GATE_CENTER[it - 1] == center }
            .toSet()
            .let { active -> chart.activations.filter { it.gate in active } },
    )

/** С кем определённый центр замкнул связь (без СП). */
fun partners(chart: Chart, center: Center): List<Center> {
    // The head center never gets partners.
    if (center == Center.HEAD) return emptyList()
    // For each defined channel with an end in this center, the center at the other end is
    // collected; the set removes repeats from several channels to the same center.
    val set = chart.definition.definedChannels.mapNotNull {
        when (center) {
            GATE_CENTER[it.a - 1] -> GATE_CENTER[it.b - 1]
            GATE_CENTER[it.b - 1] -> GATE_CENTER[it.a - 1]
            else -> null
        }
    }.toSet()
    // The result follows enum order rather than channel order, and the solar plexus is always
    // dropped.
    return Center.entries.filter { it in set && it != Center.SOLAR_PLEXUS }
}

/** Мыслительные контуры (logic/abstract/knowing). */
fun thinking(chart: Chart, center: Center): List<String> {
    // Only the head and the ajna can have circuits.
    if (center != Center.HEAD && center != Center.AJNA) return emptyList()
    val pairs = chart.definition.definedChannels
        .filter { GATE_CENTER[it.a - 1] == center || GATE_CENTER[it.b - 1] == center }
        .mapNotNull { THINKING[setOf(it.a, it.b)] }
        .toSet()
    // The output order is fixed and independent of channel order.
    return listOf("logic", "abstract", "knowing").filter { it in pairs }
}

fun centerTypeCode(type: HdType): String = when (type) {
    HdType.MANIFESTOR -> "manifestor"
    // Manifesting generators share the generator texts.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

/** Короткое название ворот — фрагмент заголовка до первой «. », иначе
 *  «Ворота N». */
fun dormantTitle(gate: Int): String {
    // Content.gate may return null; without a title the numbered fallback below is used.
    val title = Content.gate(gate)?.title
    if (title != null) {
        // Example: the title "Name. More text" gives "Name"; a title without ". " is used whole.
        val head = title.substringBefore(". ")
        // A title that begins with ". " leaves a blank head and falls back to the numbered name.
        if (head.isNotBlank()) return head
    }
    return "Ворота $gate"
}

/**
 * These heading helpers use feminine pronouns for the ajna and masculine ones for every other
 * center.
 */
private fun worksTitle(center: Center): String =
    if (center == Center.AJNA) "Как она работает у вас" else "Как он работает у вас"

private fun knowTitle(center: Center): String =
    if (center == Center.AJNA) "Что вы о ней знаете" else "Что вы о нём знаете"

private fun fillTitle(center: Center): String =
    if (center == Center.AJNA) "Чем она наполнена" else "Чем он наполнен"

private fun openNearTitle(center: Center): String =
    if (center == Center.AJNA) "Ваши открытые центры рядом с ней" else "Ваши открытые центры рядом с ним"

/** Краткий тизер центра: абзацы по состоянию центра. */
fun centerTeaser(chart: Chart, center: Center): List<String> {
    // Produces plain paragraphs rather than DeepItems; each state ends with its own fixed closing
    // line.
    val out = mutableListOf<String>()
    val def = chart.definition
    when (def.stateOf(center)) {
        CenterState.COMPLETELY_OPEN -> {
            out.add("В этом центре у вас нет ни одних ворот — центр полностью открыт.")
            out.add(
                "Что это значит именно для вас и как с этим жить — в подписке."
            )
        }

        CenterState.UNDEFINED -> {
            val gates = gatesIn(chart, center)
            // Uses singular wording for exactly one gate, otherwise shows the count in
            // parentheses.
            val list = if (gates.size == 1)
                "В этом центре у вас спят одни ворота:"
            else
                "В этом центре у вас спят ворота (${gates.size}):"
            // Each line holds the short gate name, the number, the side phrase and the optional
            // tail from lightsLine.
            val parts = gates.map { gate ->
                val acts = chart.activations.filter { it.gate == gate }
                "- ${dormantTitle(gate)}, $gate — ${OPEN_SIDE.getValue(sideCode(acts))}${lightsLine(acts)}"
            }
            out.add(list)
            out.add(parts.joinToString("\n"))
            out.add(
                "Что делают с вами эти ворота, кто их будит и как вернуться к себе — в подписке" +
                    (if (gates.size == 1) "." else ", по каждым воротам отдельно.")
            )
        }

        CenterState.DEFINED -> {
            // As in definedDeep, the authority center skips the side, partner, thinking and
            // open-center lines.
            val auth = Derived.authorityCenter(chart.authority)
            val parts = mutableListOf<String>()
            if (center == auth) {
                parts.add("- Это центр вашего внутреннего авторитета")
            } else {
                parts.add("- ${definedSideLine(center, definedSide(chart, center))}")
                parts.addAll(
                    partners(chart, center).filter { it != auth }
                        .map { "- Что даёт этому центру связь с ${WITH.getValue(it)}" }
                        .toList()
                )
                parts.addAll(
                    thinking(chart, center).map { "- ${THINKING_LINE.getValue(it)}" }
                )
            }
            val acts = chart.activations.filter { GATE_CENTER[it.gate - 1] == center }
            val ln = lightsLine(acts).takeIf { it.isNotEmpty() }
            if (ln != null)
                // The lightsLine tail starts with "; здесь же "; stripping it and prefixing "-
                // Здесь же " turns it into a list item.
                parts.add("- Здесь же " + ln.removePrefix("; здесь же "))
            parts.add(
                "- Как это видят люди при вашем профиле ${chart.profile}"
            )
            parts.add("- Как этот центр живёт в стратегии ${TYPE_GEN.getValue(chart.type)}")
            if (center != auth) {
                // The same list of undefined centers as definedDeep, here named in one
                // comma-joined line.
                val open = Center.entries.filter { !def.isDefined(it) }
                if (open.isNotEmpty())
                    parts.add(
                        "- Что этот центр делает с вашими открытыми центрами: " +
                            open.map { OPEN_NAME.getValue(it) }.joinToString(", ")
                    )
            }
            out.add(parts.joinToString("\n"))
            out.add(
                "Как всё это работает у вас — в подписке."
            )
        }
    }
    return out
}

/** Хвост «; здесь же …» про Солнце/Землю и узлы; пустая строка, если их нет. */
private fun lightsLine(acts: List<Activation>): String {
    // Labels are built per activation and then deduplicated, so two Sun-personality activations
    // give one label. SIDE_GEN holds both keys used here, so the !! does not throw. Example: Sun
    // personality, Earth design and north node give "; здесь же Солнце личности и Земля дизайна —
    // главное в вас; Северный узел — ваша дорога".
    val sun = acts.filter { it.planet == Planet.SUN || it.planet == Planet.EARTH }
        .sortedWith(compareBy({ it.planet != Planet.SUN }, { it.side != Side.PERSONALITY }))
        .map { (if (it.planet == Planet.SUN) "Солнце " else "Земля ") + SIDE_GEN[if (it.side == Side.PERSONALITY) "personality" else "design"]!! }
        .distinct()
    val nodes = acts.filter { it.planet == Planet.SOUTH_NODE || it.planet == Planet.NORTH_NODE }
        .sortedWith(compareBy { it.planet != Planet.SOUTH_NODE })
        .map { if (it.planet == Planet.SOUTH_NODE) "Южный узел" else "Северный узел" }
        .distinct()
    val sentences = mutableListOf<String>()
    if (sun.isNotEmpty()) sentences.add(sun.joinToString(" и ") + " — главное в вас")
    if (nodes.isNotEmpty()) sentences.add(nodes.joinToString(" и ") + " — ваша дорога")
    // Returns empty when neither group has activations, which lets the teaser test isEmpty.
    if (sentences.isEmpty()) return ""
    return "; здесь же " + sentences.joinToString("; ")
}

/** Строка о том, с какой стороны определён центр. */
private fun definedSideLine(center: Center, side: String): String = (
        if (center == Center.AJNA) "Определена" else "Определён"
        ) + when (side) {
    "personality" -> " со стороны личности: эту силу вы знаете за собой"
    "design" -> " со стороны тела: работает помимо ума, и вы можете этого не замечать"
    else -> " с обеих сторон: часть вы знаете за собой, часть работает помимо ума"
}
