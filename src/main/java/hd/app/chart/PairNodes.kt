/*
 * Builds the pair "Nodes" tab from two charts and lists the text keys that tab can ask for. Every
 * text is looked up by a key: the subject, then the sorted facets plus "context=pair", then
 * "view=full", all joined by spaces. Facets come from helpers that compare the two people.
 * relation compares node axes, sightings matches node lines, link matches gates or lines, and
 * meetings finds cross gates and channels. PairNodesTab renders them in nested folds. pairNodeKeys
 * repeats the same facet logic so its key list matches what the screen requests.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.CHANNELS
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Quarter
import hd.engine.Side

/**
 * First word of every text key built in this file.
 */
private const val SUBJECT = "nodepair"

internal val INNER = setOf(Quarter.INITIATION, Quarter.DUALITY)

/**
 * Вкладка «Узлы» парного сценария. Тексты берутся из темы nodepair по ключам,
 * собранным из признаков двух карт.
 */
@Composable
fun PairNodesTab(first: Chart, second: Chart, firstName: String, secondName: String) {
    // Looked up by full key strings; a missing key yields null and that text is simply skipped.
    val nodes = rememberSubject(SUBJECT)
    val people = listOf(NodePerson(firstName, first), NodePerson(secondName, second))

    /** Ключ текста: тема, отсортированные признаки вместе с context=pair и view=full. */
    fun text(vararg s: String): String? =
        nodes[(listOf(SUBJECT) + (s.toList() + "context=pair").sorted() + "view=full").joinToString(" ")]

    TocAlwaysShown()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Returning from the Column lambda means a locked account sees only the subscriber notice
        // and none of the folds below.
        if (!Account.unlocked) {
            ForSubscribers("Узлы в паре")
            return@Column
        }

        for ((side, sideTitle, sections) in listOf(
            Triple(Side.PERSONALITY, "Взгляд",
                listOf("Ваши окна", "Как вы смотрите на людей")),
            Triple(Side.DESIGN, "Среда",
                listOf("Ваши среды", "Кто населяет вашу жизнь")),
        )) {
            val sideId = sideId(side)
            // Facet prefix for the line-pair key: "env" for design, "look" for personality.
            val where = if (side == Side.DESIGN) "env" else "look"

            // Both are top-level folds; only the personality fold starts expanded.
            PairFold(sideTitle, "nodes-head-$side", big = true, initially = side == Side.PERSONALITY) {
                Heading(sections[0])
                val axes = people.map { it.axis(side) }
                // The relation is computed over both people's axes for this side, e.g.
                // text("rel=same", "side=design") looks up "nodepair context=pair rel=same
                // side=design view=full".
                text("rel=${relation(axes[0], axes[1])}", "side=$sideId")?.let { Markup(it) }
                Column(Modifier.fillMaxWidth()) {
                    for (person in people) {
                        PairFold(person.name, "nodes-axis-$side-${person.name}") {
                            text("axis=${person.axis(side).key}", "side=$sideId")?.let { Markup(it) }
                        }
                    }
                }
                Heading(sections[1])
                val both = people.map { it.node(Planet.NORTH_NODE, side).line }
                text("side=$sideId")?.let { Markup(it) }
                text("$where=${minOf(both[0], both[1])}-${maxOf(both[0], both[1])}")?.let { Markup(it) }
            }
        }

        PairFold("Взгляд и среда вместе", "nodes-head-both", big = true) {
            val seen = sightings(people[0], people[1])
            if (seen.isNotEmpty()) {
                Heading("Один живёт среди тех, кого замечает другой")
                Column(Modifier.fillMaxWidth()) {
                    // Grouping by line merges both directions into one fold when they share a
                    // line, with one title row per sighting.
                    for ((line, group) in seen.groupBy { it.line }) {
                        val title = group.joinToString("\n") { s ->
                            "${s.viewer} замечает тех, среди кого живёт ${s.liver}"
                        }
                        PairFold(title, "nodes-see-$line") {
                            text("see=$line")?.let { Markup(it) }
                        }
                    }
                }
            }

            Heading("К чему тянется тело")
            val a = link(people[0], people[1])
            val b = link(people[1], people[0])
            Column(Modifier.fillMaxWidth()) {
                // Equal link results are shown once as a shared fold; otherwise each direction
                // gets its own fold and recomputes link for its pair.
                if (a.first == b.first) {
                    PairFold("${people[0].name} ↔ ${people[1].name}", "nodes-link-both") {
                        text("link=${a.first}")?.let { Markup(it) }
                    }
                } else {
                    for ((who, other) in listOf(people[0] to people[1], people[1] to people[0])) {
                        PairFold("${who.name} → ${other.name}", "nodes-link-${who.name}") {
                            text("link=${link(who, other).first}")?.let { Markup(it) }
                        }
                    }
                }
            }
            // The extra "link=both" text appears only when neither direction returned "none".
            if (a.first != "none" && b.first != "none") text("link=both")?.let { Markup(it) }

            Heading("Где ваши дороги встречаются")
            val rows = meetings(people[0], people[1]) +
                meetings(people[1], people[0]).filter { it.facets.first() != "bond=nodes" }
            if (rows.isEmpty()) {
                Muted("Напрямую ваши дороги не пересекаются.")
            } else {
                Column(Modifier.fillMaxWidth()) {
                    // Встречи с одинаковым заголовком сводятся в один раздел.
                    val groups = rows.groupBy { it.title }.entries.toList()
                    groups.forEachIndexed { i, (title, list) ->
                        val one = list.singleOrNull()
                        PairFold(
                            title,
                            "nodes-meet-$title-${one?.subtitle}",
                            suffix = one?.subtitle,
                            divider = i != groups.lastIndex,
                        ) {
                            if (one != null) {
                                text(*one.facets.toTypedArray())?.let { Markup(it) }
                            } else {
                                for (m in list) {
                                    m.subtitle?.let { subtitle ->
                                        Text(
                                            subtitle.replaceFirstChar { it.uppercase() },
                                            modifier = Modifier.padding(top = 4.dp), color = Palette.text,
                                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                    text(*m.facets.toTypedArray())?.let { Markup(it) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Отношение двух осей: совпадают, зеркальны, родственны по внутренней стороне или иное. */
private fun relation(a: NodeAxis, b: NodeAxis): String = when {
    // Checked in order, so identical axes are "same" even if a later rule would also match. Axes
    // whose north and south are swapped are "mirror", e.g. north X/south Y against north Y/south
    // X.
    a == b -> "same"
    a.south == b.north && a.north == b.south -> "mirror"
    a.inner == b.inner -> "kin"
    else -> "other"
}

// ─── связываемые признаки ──────────────────────────────────────────────────

/**
 * Куда тянется тело: совпадение ворот северного узла среды с личностными
 * Солнцем, Землёй или узлами партнёра, иначе совпадение линии с его Солнцем.
 */
fun link(from: NodePerson, to: NodePerson): Pair<String, String> {
    // Only the design north node of "from" is tested. The result's first value is the facet id,
    // and the second is a label.
    val northDesign = from.node(Planet.NORTH_NODE, Side.DESIGN)
    val completed = listOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE)
        .mapNotNull { to.chart.positionOf(it, Side.PERSONALITY) }
    val touches = completed.firstOrNull { it.gate == northDesign.gate }
    val echo = to.chart.positionOf(Planet.SUN, Side.PERSONALITY)
    return when {
        touches != null -> "gate" to "совпали ворота"
        echo != null && echo.line == northDesign.line ->
            "line" to "созвучие линий"
        else -> "none" to "прямого совпадения нет"
    }
}

/** Линия северного узла среды одного совпадает с линией северного узла личности другого. */
fun sightings(a: NodePerson, b: NodePerson): List<Sighting> =
    listOf(a to b, b to a).mapNotNull { (liver, viewer) ->
        val live = liver.node(Planet.NORTH_NODE, Side.DESIGN)
        // Each ordered pair is tested once, so the result has zero, one or two sightings.
        val view = viewer.node(Planet.NORTH_NODE, Side.PERSONALITY)
        if (live.line == view.line) Sighting(liver = liver.name, viewer = viewer.name, line = live.line) else null
    }

/**
 * Все ключи текстов nodepair, которые вкладка может запросить для этой пары,
 * в той же форме, что и на экране.
 */
fun pairNodeKeys(first: Chart, second: Chart): List<String> {
    val out = mutableListOf<String>()
    // Placeholder names are used because names never enter the keys.
    val people = listOf(NodePerson("1", first), NodePerson("2", second))
    fun add(vararg s: String) {
        out += (listOf(SUBJECT) + (s.toList() + "context=pair").sorted() + "view=full").joinToString(" ")
    }
    // Iterates every Side entry. Per side it adds the relation key, each person's axis key, the
    // side key and the ordered line pair, as in the tab.
    for (side in Side.entries) {
        val axes = people.map { it.axis(side) }
        add("rel=${relation(axes[0], axes[1])}", "side=${sideId(side)}")
        for (person in people) add("axis=${person.axis(side).key}", "side=${sideId(side)}")
        add("side=${sideId(side)}")
        val lines = people.map { it.node(Planet.NORTH_NODE, side).line }
        val where = if (side == Side.DESIGN) "env" else "look"
        add("$where=${minOf(lines[0], lines[1])}-${maxOf(lines[0], lines[1])}")
    }
    for (s in sightings(people[0], people[1])) add("see=${s.line}")
    val links = listOf(link(people[0], people[1]).first, link(people[1], people[0]).first)
    // Both directions are added even when equal; the final distinct removes the duplicate.
    for (l in links) add("link=$l")
    if (links.none { it == "none" }) add("link=both")
    val roads = meetings(people[0], people[1]) + meetings(people[1], people[0]).filter { it.facets.first() != "bond=nodes" }
    // Meeting facets are keyed with the same formula as add, just inlined.
    for (r in roads) out += (listOf(SUBJECT) + (r.facets.toList() + "context=pair").sorted() + "view=full").joinToString(" ")
    // distinct drops repeats such as identical axis keys for both people.
    return out.distinct()
}

// ─── дороги пересечения ────────────────────────────────────────────────────

/**
 * Встречи дорог: крестовые ворота одного в узлах другого, каналы между узлами
 * обоих и каналы между узлами одного и остальными планетами другого.
 */
private fun meetings(a: NodePerson, b: NodePerson): List<RoadMeeting> {
    val rows = mutableListOf<RoadMeeting>()

    for (side in Side.entries) {
        // Any shared gate between the first person's crossGates and the partner's nodes on this
        // side adds one row per side. Its key holds only the scene, so both people's rows share a
        // text.
        val gates = b.nodes(side).map { it.gate }.toSet()
        if (a.crossGates.intersect(gates).isNotEmpty()) {
            rows += RoadMeeting(
                "${a.name} — ${
                    if (side == Side.DESIGN) "в среде партнёра" else "в окне партнёра"
                }",
                null, listOf("scene=${sideId(side)}"),
            )
        }
    }

    val aRoads = a.nodes(Side.DESIGN) + a.nodes(Side.PERSONALITY)
    val bRoads = b.nodes(Side.DESIGN) + b.nodes(Side.PERSONALITY)
    // Every node of one person is paired with every node of the other. A pair forms a row only
    // when a catalogued channel joins their gates.
    for (x in aRoads) for (y in bRoads) {
        val ch = channel(x.gate, y.gate) ?: continue
        val sides = when {
            x.side == Side.DESIGN && y.side == Side.DESIGN -> "design"
            x.side == Side.PERSONALITY && y.side == Side.PERSONALITY -> "personality"
            else -> "mixed"
        }
        rows += RoadMeeting(
            channelTitle(ch.key), "дороги обоих", listOf("bond=nodes", "sides=$sides"),
        )
    }

    // Node activations are excluded here because node-to-node channels were handled above.
    val bridges = b.chart.activations
        .filter { it.planet != Planet.NORTH_NODE && it.planet != Planet.SOUTH_NODE }
    for (x in aRoads) {
        // distinctBy key keeps one row per channel when several partner planets sit on gates
        // forming the same channel.
        for (m in bridges.mapNotNull { channel(x.gate, it.gate) }.distinctBy { it.key }) {
            rows += RoadMeeting(
                channelTitle(m.key),
                "${b.name} ${if (x.side == Side.DESIGN) "включает дорогу партнёра" else "меняет взгляд партнёра"}",
                listOf("bond=planet", "side=${sideId(x.side)}"),
            )
        }
    }

    // Rows with the same title and subtitle collapse to the first, e.g. one channel reached
    // through two node pairs.
    return rows.distinctBy { it.title to it.subtitle }
}

/** Название канала из каталога, иначе его ключ. */
private fun channelTitle(key: String): String = Content.channel(key)?.name?.let { "Канал $it" } ?: "Канал $key"

/**
 * Matches either endpoint order and returns the first catalogue entry, or null when no channel
 * joins the gates.
 */
private fun channel(x: Int, y: Int): ChannelDef? =
    CHANNELS.firstOrNull { (it.a == x && it.b == y) || (it.a == y && it.b == x) }

private fun sideId(side: Side) = if (side == Side.DESIGN) "design" else "personality"

@Composable private fun Heading(s: String) = Text(
    s, modifier = Modifier.padding(top = 10.dp), color = Palette.text,
    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
)

@Composable private fun Muted(s: String) = Text(s, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
