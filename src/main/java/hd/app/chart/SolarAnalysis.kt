/*
 * Renders the yearly solar analysis for a cycle context as Compose UI, building every section from
 * a map of texts looked up by keys that solarKey makes from sorted facets. SolarAnalysis first
 * checks the subscription. It then prefers a per-chart, per-year markdown file from the platform
 * data directory, split into sections. Otherwise it builds keys from the natal chart mark, the
 * year and the two side readings, and shows a section only when its text exists. solarRoad and
 * solarTouch assemble each side's road from node parts plus keys for how that road meets the natal
 * chart. solarEnd and solarTwoPhrases compose the closing and opening texts, while solarBigCycles
 * and solarAxisYear derive timing from LifeCycles.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.LifeCycles
import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.engine.Activation
import hd.engine.Center
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.GATE_CENTER
import hd.engine.GATE_PARTNERS
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side

import java.io.File
import java.time.ZoneId
import kotlin.math.abs

/**
 * Same part order that solarRoad uses for the node texts, with the touch inserts (axis, body,
 * differ, where, pair, decide) placed between them there.
 */
val SOLAR_ROAD_PARTS = listOf(
    "start", "when", "how", "south", "turn", "north", "works", "notice", "stays"
)

/**
 * Top-level composable. Sections appear in fixed order, and every section except the header line
 * depends on a text being present for its key.
 */
@Composable
fun SolarAnalysis(context: CycleContext) {
    // Locked accounts see only a notice. The early return comes before any remember call, so
    // nothing is computed for them.
    if (!Account.unlocked) {
        Text(
            "Анализ Солара — в подписке, по карте, на которую она оформлена.",
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = Palette.textMuted,
            modifier = Modifier.padding(top = 6.dp)
        )
        return
    }
    // Both readings are keyed on context, so they are recomputed only when the context object
    // changes.
    val time = remember(context) { SolarTime.of(context) }
    val story = remember(context) { SolarReading.of(context.natal, context.cycle) }
    val texts = rememberSubject("cycle.solar")
    // The file name joins the chart mark and year, e.g. mark 41.3-31.5-12.6 and year 2026 give
    // solar-nodes-41.3-31.5-12.6-2026.md. A missing file yields null and falls through to the
    // keyed texts.
    val nodesSample = remember(context) {
        val mark = solarMark(context.natal)
        val path = File(Platform.current.dataDir, "solar-nodes-$mark-${time.year}.md")
        if (path.isFile) solarNodesSections(path.readText()) else null
    }
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            time.line,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = Palette.textMuted,
            modifier = Modifier.padding(bottom = 10.dp)
        )
        // With a file present, only the stage lead and the file's sections are shown, and the
        // return skips every keyed section below.
        if (nodesSample != null) {
            texts[solarKey("when" to time.stage)]?.let { lead ->
                Column(modifier = Modifier.padding(bottom = 12.dp)) { Markup(time.fill(lead)) }
            }
            // The index keeps block ids distinct; only the first section starts open.
            nodesSample.forEachIndexed { index, (title, text) ->
                JupiterBlock("cycle-solar-nodes-$index", title, startOpen = index == 0) {
                    Markup(text)
                }
            }
            return
        }
        val year = time.year.toString()
        val mark = remember(context) { solarMark(context.natal) }
        // Keys are built as solarKey(...) strings, e.g. solarKey("side" to "life", "node" to
        // "south") gives "cycle.solar node=south side=life view=full". If none of these road,
        // ready-text or node keys has a text, the year is treated as not yet written.
        val keys = listOf(
            story.life.roadKey, story.self.roadKey,
            solarKey("chart" to mark, "life" to year),
            solarKey("chart" to mark, "self" to year)
        ) + listOf(story.life, story.self).flatMap {
            listOf(it.nodeKey("south"), it.nodeKey("north"))
        }
        // Only the presence of at least one key matters here; the sections below still check their
        // own keys one by one.
        if (keys.none { texts[it] != null }) {
            Text(
                "Расшифровка этого года пока пишется. Сейчас готовы 2026 и 2027 годы.",
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = Palette.textMuted,
                modifier = Modifier.padding(top = 6.dp)
            )
            return
        }
        texts[solarKey("when" to time.stage)]?.let { lead ->
            Column(modifier = Modifier.padding(bottom = 12.dp)) { Markup(time.fill(lead)) }
        }
        // The opening needs the general opening text. Without a big cycle the role is an empty
        // string, so the placeholder is removed rather than left in.
        texts[solarKey("part" to "opening")]?.let { opening ->
            val role = time.big?.let { solarYearRole(texts, context.natal, it.key, it.suit) }.orEmpty()
            // The per-chart, per-year main text wins; otherwise the two-phrase text is used.
            // Either one is put before the opening, separated by a blank line.
            val ichingMain = texts[solarKey("chart" to solarMark(context.natal), "main" to time.year.toString())]
                ?: solarTwoPhrases(story, texts)
            JupiterArticle(
                "cycle-solar-opening",
                "Что это за год",
                time.fill(
                    ichingMain?.let { "$it\n\n" }.orEmpty() +
                        opening.replace("{роль_года}", role)
                ),
                startOpen = true
            )
        }
        // Here side and life are the same reading, so the line always equals life.north.line and
        // "decides" depends only on whether the side is design.
        val lifeTouch = remember(context) {
            solarTouch(
                context.natal, story.life, story.life,
                time.big?.suit
            )
        }
        // The self side is compared against the life reading, which drives the "differ", "pair"
        // and "decide" keys.
        val selfTouch = remember(context) {
            solarTouch(
                context.natal, story.self, story.life,
                time.big?.suit
            )
        }
        // The per-chart, per-year life text, when present, replaces the assembled road inside
        // SolarStory.
        SolarStory(
            "cycle-solar-life",
            "Что будет происходить с вашей жизнью",
            "life",
            story.life,
            texts,
            texts[solarKey("chart" to mark, "life" to year)],
            lifeTouch
        ) { time.fill(it) }
        SolarStory(
            "cycle-solar-self",
            "Что будет меняться в вас",
            "self",
            story.self,
            texts,
            texts[solarKey("chart" to mark, "self" to year)],
            selfTouch
        ) { time.fill(it) }
        // Keyed on texts too, because the weave reads texts when it is built.
        val weave = remember(context, texts) {
            SolarWeave(
                context.natal, context.cycle, time.year, time.big?.key,
                time.big?.suit, texts
            )
        }
        // A missing growth text still leaves an empty titled block via SolarPending.
        weave.growth()
            ?.let { JupiterArticle("cycle-solar-growth", "Что в вас развивается", time.fill(it)) }
            ?: SolarPending("cycle-solar-growth", "Что в вас развивается")
        weave.fast()
            ?.let { JupiterArticle("cycle-solar-fast", "Люди и разговоры года", time.fill(it)) }
            ?: SolarPending("cycle-solar-fast", "Люди и разговоры года")
        // A center is kept if it has either a general text or one for its exact ways count. The
        // block is shown only when at least one center survives.
        story.centers.filter { (name, ways) ->
            texts[solarKey("center" to name)] != null ||
                texts[solarKey(
                    "center" to name,
                    "ways" to ways.toString()
                )] != null
        }.takeIf { it.isNotEmpty() }?.let { active ->
            JupiterBlock("cycle-solar-pressure", "Где будет давить") {
                // SolarPressureSection returns a composable, and the trailing () invokes it inside
                // the block.
                SolarPressureSection(texts, active, context, time, story)()
            }
        }
        (texts[solarKey("chart" to mark, "end" to time.year.toString())]
            ?: solarEnd(story, context.natal, texts))?.let { end ->
            JupiterArticle("cycle-solar-end", "Как понять, что год идёт мимо, и что останется", time.fill(end))
        } ?: SolarPending("cycle-solar-end", "Как понять, что год идёт мимо, и что останется")
    }
}

/** Блок раздела, для которого текста пока нет. */
@Composable
private fun SolarPending(id: String, title: String) {
    // The content lambda is empty, so only the title is shown.
    JupiterBlock(id, title) {}
}

/** Роль года по большому циклу и масти: сначала текст под эту карту, потом общий. */
fun solarYearRole(texts: Map<String, String>, natal: Chart, big: String, suit: String): String? =
    texts[solarKey("big" to big, "chart" to solarMark(natal), "suit" to suit)]
        ?: texts[solarKey("big" to big, "suit" to suit)]

/** Метка карты: ворота.линия Солнца личности, Солнца дизайна и Луны личности через «-». */
fun solarMark(natal: Chart): String {
    // first throws NoSuchElementException if the chart has no activation for that planet and side.
    fun text(planet: Planet, side: Side): String {
        val activation = natal.activations.first { it.planet == planet && it.side == side }
        return "${activation.gate}.${activation.line}"
    }
    // Three gate.line pairs joined by "-", e.g. 41.3-31.5-12.6.
    return listOf(
        text(Planet.SUN, Side.PERSONALITY),
        text(Planet.SUN, Side.DESIGN),
        text(Planet.MOON, Side.PERSONALITY)
    ).joinToString("-")
}

/** Делит текст на разделы по заголовкам «## »; заголовки «### » внутри раздела
 * поднимаются до «## ». */
fun solarNodesSections(text: String): List<Pair<String, String>> =
    text.split(Regex("(?m)^## ")).drop(1).map { section ->
        val title = section.substringBefore('\n').trim()
        // Text before the first "## " is dropped. For "## A\nx\n### B\ny" the result is ("A",
        // "x\n## B\ny").
        title to section.substringAfter('\n')
            .replace(Regex("(?m)^### "), "## ")
            .trim()
    }

/** Ключ текста Соляра: грани сортируются по имени, так что порядок аргументов не важен. */
fun solarKey(vararg facets: Pair<String, String>): String =
    "cycle.solar" + facets.sortedBy { it.first }
        .joinToString("") { " ${it.first}=${it.second}" } + " view=full"

/** Рассказ об одной стороне года: готовый текст под карту и год, иначе собранная дорога,
 * иначе отдельные куски. Ничего не показывается, если текстов нет вовсе. */
@Composable
private fun SolarStory(
    id: String,
    title: String,
    sideKey: String,
    reading: SolarSideReading,
    texts: Map<String, String>,
    ichingText: String?,
    touchText: Map<String, List<String>>,
    fill: (String) -> String
) {
    // The road guide text is shown last, and only in the piece-by-piece fallback.
    val guide = texts[reading.roadKey]
    // The road is assembled only when there is no ready-made text, since that text wins anyway.
    val road = if (ichingText == null) solarRoad(reading, texts, touchText) else null
    // Returning here avoids an empty titled block when nothing can be shown.
    if (ichingText == null && road == null && guide == null) return
    JupiterBlock(id, title) {
        // The header names the road from the south activation to the north one, as gate.line →
        // gate.line.
        Text(
            "Дорога ${reading.south.gate}.${reading.south.line} → " +
                "${reading.north.gate}.${reading.north.line}.",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = Palette.textMuted
        )
        // Priority: ready text, then assembled road, then the part text, turn texts and guide in
        // that order.
        if (ichingText != null) {
            Markup(fill(ichingText))
        } else if (road != null) {
            Markup(fill(road))
        } else {
            texts[solarKey("part" to sideKey)]?.let { Markup(fill(it)) }
            reading.turnKeys.forEach { key ->
                texts[key]?.let { Markup(fill(it)) }
            }
            guide?.let { Markup(fill(it)) }
        }
    }
}

/**
 * Paragraphs are separated by one blank line, matching how roadWorks splits them.
 */
private fun List<String>.joinText() = joinToString("\n\n")

private fun roadPart(
    texts: Map<String, String>,
    reading: SolarSideReading,
    name: String
) = texts[reading.nodeKey(name)]

private fun roadTouched(
    touchText: Map<String, List<String>>,
    texts: Map<String, String>,
    facet: String,
    heading: String? = null
): String? {
    // Keys without a text are skipped silently. If none remain the facet contributes nothing.
    val sections = touchText[facet].orEmpty().mapNotNull { texts[it] }
    if (sections.isEmpty()) return null
    // The heading is added only when the first section does not already bring its own "## "
    // heading.
    val items = if (heading == null || sections.first().startsWith("## ")) sections
    else listOf(heading) + sections
    return items.joinText()
}

private fun roadWorks(
    texts: Map<String, String>,
    reading: SolarSideReading,
    touchText: Map<String, List<String>>
): String? {
    val base = roadPart(texts, reading, "works")
    // Without a decide text the works text is returned unchanged, possibly null.
    val decide = roadTouched(touchText, texts, "decide") ?: return base
    val parts = base?.split("\n\n")
    // Текст о решении встаёт перед последним абзацем «Что не работает», иначе — в конец.
    val shelf = parts?.indexOfLast {
        it.startsWith("**Что не работает")
    } ?: -1
    // shelf > 0 inserts before that paragraph. For [a, b, shelf] this gives [a, b, decide, shelf].
    // A shelf at index 0 or absent sends decide to the end, and a null base leaves decide alone.
    return if (shelf > 0) {
        (parts!!.take(shelf) + decide + parts.drop(shelf)).joinText()
    } else {
        (parts.orEmpty() + decide).joinText()
    }
}

/** Собирает дорогу стороны года из кусков по узлам и касаниям карты; null, если нет
 * текстов ни для южного, ни для северного конца. */
fun solarRoad(
    story: SolarSideReading, texts: Map<String, String>,
    touch: Map<String, List<String>> = emptyMap()
): String? {
    // Requires a south or north node text. Other parts alone never produce a road.
    if (texts[story.nodeKey("south")] == null && texts[story.nodeKey("north")] == null) return null
    // Missing parts are dropped and the rest are joined with blank lines in this fixed order.
    return listOfNotNull(
        roadPart(texts, story, "start"),
        roadPart(texts, story, "when"),
        roadTouched(touch, texts, "axis"),
        roadPart(texts, story, "how"),
        roadTouched(touch, texts, "body"),
        roadTouched(touch, texts, "differ", "## Чем этот год отличается от вашей жизни"),
        roadTouched(touch, texts, "where", "## Где это в вашей карте"),
        roadPart(texts, story, "south"), roadPart(texts, story, "turn"), roadPart(texts, story, "north"),
        roadTouched(touch, texts, "pair", "## Как взгляд догоняет жизнь"),
        roadWorks(texts, story, touch),
        roadPart(texts, story, "notice"), roadPart(texts, story, "stays")
    ).joinToString("\n\n")
}

/** Ключи текстов о том, как дорога стороны года касается натальной карты, по граням. */
fun solarTouch(
    natal: Chart, side: SolarSideReading, life: SolarSideReading, suit: String?
): Map<String, List<String>> {
    // Any sideKey other than "design" is treated as personality.
    val nodeSide = if (side.sideKey == "design") Side.DESIGN else Side.PERSONALITY
    val sideKey = side.sideKey
    // The side's north line drives every line facet below.
    val line = side.north.line
    val defined = natal.definition.activeGates
    // Compared as sets, so the order of the two gates does not matter.
    val road = setOf(side.south.gate, side.north.gate)

    // Дорога совпадает с осью Солнце–Земля или с осью узлов натальной карты.
    val axis = when {
        // The first matching branch wins, so a road matching several axes is reported only once.
        road == solarTouchPair(natal, Planet.SUN, Planet.EARTH, Side.PERSONALITY) -> "sun"
        road == solarTouchPair(natal, Planet.SUN, Planet.EARTH, Side.DESIGN) -> "body"
        road == solarTouchPair(natal, Planet.NORTH_NODE, Planet.SOUTH_NODE, Side.PERSONALITY)
            || road == solarTouchPair(natal, Planet.NORTH_NODE, Planet.SOUTH_NODE, Side.DESIGN) -> "nodes"
        else -> null
    }

    // profSide is the profile number of the road's own side; lifeProf is the other side's.
    val profSide = if (nodeSide == Side.DESIGN) natal.profile.design else natal.profile.personality
    val lifeProf = if (nodeSide == Side.DESIGN) natal.profile.personality else natal.profile.design
    // Design roads always decide; personality roads decide only when their north line differs from
    // the life road's.
    val decides = nodeSide == Side.DESIGN || line != life.north.line

    val differ = listOfNotNull(
        solarKey(
            "node" to "birth", "line" to line.toString(),
            "natal" to solarTouchAt(natal, Planet.NORTH_NODE, nodeSide).line.toString(),
            "side" to sideKey
        ),
        if (lifeProf == line || abs(lifeProf - line) == 3) solarKey(
            "node" to "other", "line" to line.toString(),
            "prof" to lifeProf.toString(), "side" to sideKey
        ) else null,
        suit?.takeIf { decides }?.let {
            solarKey("node" to "role", "line" to line.toString(), "role" to it)
        }
    )

    // The tables are indexed gate - 1, so gates run from 1.
    val southCenter = GATE_CENTER[side.south.gate - 1]
    val northCenter = GATE_CENTER[side.north.gate - 1]
    // A single center gives e.g. centers=x, state=defined. Two centers are joined with "-" in both
    // facets.
    val where = if (southCenter == northCenter) solarKey(
        "node" to "where", "centers" to subjectId(southCenter),
        "state" to solarTouchState(natal, southCenter), "side" to sideKey
    ) else solarKey(
        "node" to "where", "centers" to "${subjectId(southCenter)}-${subjectId(northCenter)}",
        "state" to "${solarTouchState(natal, southCenter)}-${solarTouchState(natal, northCenter)}",
        "side" to sideKey
    )

    // Gates of the natal Sun, Earth and both nodes on either side, used to weigh an owned end as
    // "key".
    val keyGates = natal.activations
        .filter { it.planet in listOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE) }
        .map { it.gate }
        .toSet()
    // A "close" key is made for each road end that is absent from the chart while one of its
    // channel partners is defined.
    val ends = listOf("south" to side.south.gate, "north" to side.north.gate)
    // Конец дороги не в карте, но его партнёр по каналу в карте есть.
    val close = ends.filter { (_, gate) ->
        gate !in defined && GATE_PARTNERS[gate - 1].any { it in defined }
    }.map { (end, gate) ->
        solarKey("node" to "close", "gate" to gate.toString(), "end" to end, "side" to sideKey)
    }
    // Owned ends are counted only when the road matched no axis.
    val owned = ends.filter { (_, gate) -> axis == null && gate in defined }
    // "both" when both ends are defined; otherwise "south", "north" or none.
    val ownEnd = if (owned.size == 2) "both" else owned.firstOrNull()?.first
    val own = listOfNotNull(ownEnd?.let { end ->
        solarKey(
            "node" to "own", "end" to end,
            "weight" to if (owned.any { it.second in keyGates }) "key" else "plain",
            "side" to sideKey
        )
    })

    // Every facet maps to a list, possibly empty. "body" always has one key, "where" has at least
    // one.
    return mapOf(
        "axis" to listOfNotNull(axis?.let {
            // The axis kind is one of sun, body or nodes.
            solarKey("node" to "axis", "kind" to it, "side" to sideKey)
        }),
        "body" to listOf(solarKey(
            "node" to "body", "line" to line.toString(),
            "prof" to profSide.toString(), "side" to sideKey
        )),
        "differ" to differ,
        "where" to listOf(where) + close + own,
        "pair" to if (nodeSide == Side.PERSONALITY) listOf(
            solarKey(
                "node" to "pair", "life" to life.north.line.toString(),
                "self" to line.toString()
            ),
            solarKey("node" to "time")
        ) else emptyList(),
        "decide" to listOfNotNull(decides.takeIf { it }?.let {
            // The authority name is lowercased to fit the key format.
            solarKey(
                "node" to "decide",
                "authority" to natal.authority.name.lowercase(), "line" to line.toString()
            )
        })
    )
}

/**
 * Throws if the chart lacks that planet and side.
 */
private fun solarTouchAt(chart: Chart, planet: Planet, side: Side) =
    chart.activations.first { it.planet == planet && it.side == side }

/**
 * If both gates are equal the set has one element, and it cannot match a two-gate road.
 */
private fun solarTouchPair(chart: Chart, planet: Planet, other: Planet, side: Side) =
    setOf(solarTouchAt(chart, planet, side).gate, solarTouchAt(chart, other, side).gate)

/**
 * Any center not in definedCenters counts as open.
 */
private fun solarTouchState(chart: Chart, center: Center) =
    if (center in chart.definition.definedCenters) "defined" else "open"

/** Итог года: когда он идёт мимо и приметы верного пути; null без общего текста
 * по типу или без примет. */
fun solarEnd(reading: SolarReading, natal: Chart, texts: Map<String, String>): String? {
    // Lowercased enum names are used as key facet values.
    val authority = natal.authority.name.lowercase()
    // Design is paired with the life road and personality with the self road, so the keys carry
    // the side name.
    val lines = listOf("design" to reading.life.north.line, "personality" to reading.self.north.line)
    val type = natal.type.name.lowercase()
    val miss = (texts[solarKey("node" to "miss", "type" to type)] ?: return null).let { general ->
        listOf(general) + (
            lines.map { solarKey("node" to "miss", "line" to it.second.toString(), "side" to it.first) } +
                solarKey("node" to "miss", "authority" to authority)
            ).mapNotNull(texts::get)
    }
    // Only lines starting with "- " after trimming are kept. Trailing ";" and "." are stripped and
    // then re-added: ";" between items and "." after the last.
    val signs = (lines.map {
        solarKey("node" to "sign", "line" to it.second.toString(), "side" to it.first)
    } + solarKey("node" to "sign", "authority" to authority))
        .mapNotNull(texts::get).flatMap { it.lines() }
        .map { it.trim().trimEnd(';', '.') }.filter { it.startsWith("- ") }
    // No signs means no ending at all, even when miss texts exist.
    if (signs.isEmpty()) return null
    // Вступление только когда есть фразы обеих дорог.
    val phrases = listOf(reading.life.nodeKey("phrase"), reading.self.nodeKey("phrase"))
        .mapNotNull(texts::get).takeIf { it.size == 2 }
    // The intro, the miss paragraph, the signs heading and list, and the optional last text,
    // joined by blank lines.
    return listOfNotNull(
        phrases?.joinToString(" ")?.let {
            "**Стержень года в двух дорогах.** $it Всё остальное в году читается по ним."
        },
        "**Год идёт мимо, если** " + miss.joinToString(" "),
        "**Приметы, что вы идёте верно.**",
        signs.mapIndexed { i, line -> "$line${if (i == signs.lastIndex) "." else ";"}" }.joinToString("\n"),
        texts[solarKey("node" to "last")]
    ).joinToString("\n\n")
}

/** «Год в двух фразах» — фразы дорог жизни и себя — плюс главное; null без обеих фраз. */
fun solarTwoPhrases(reading: SolarReading, texts: Map<String, String>): String? {
    // Both phrases are required; either one missing gives null.
    val life = texts[reading.life.nodeKey("phrase")] ?: return null
    val self = texts[reading.self.nodeKey("phrase")] ?: return null
    // The main text is appended only when present.
    return listOfNotNull(
        "**Год в двух фразах.** $life $self",
        texts[solarKey("node" to "main")]
    ).joinToString("\n\n")
}

/** Ключ текста одной части дороги: набор граней зависит от части. */
fun solarNodeKey(part: String, side: String, south: Activation, north: Activation) = when (part) {
    "turn" -> solarKey("node" to part, "gate" to north.gate.toString(), "side" to side)
    "when" -> solarKey("node" to part, "side" to side)
    "south" -> solarKey(
        "node" to part, "gate" to south.gate.toString(),
        "line" to south.line.toString(), "side" to side
    )
    "notice", "how", "stays", "works" -> solarKey(
        "node" to part, "line" to north.line.toString(), "side" to side
    )
    else -> solarKey(
        "node" to part, "gate" to north.gate.toString(),
        "line" to north.line.toString(), "side" to side
    )
}

/** Большие циклы (Сатурн, Уран, Хирон): последний прошедший к дате и ближайший следующий.
 * После 84 лет от рождения — пара пустых. */
fun solarBigCycles(natal: Chart, jd: Double): Pair<SolarBig?, SolarBig?> {
    // 84 × 365.2425 ≈ 30680.4 days after birth, both cycles are null. A chart without birthJd
    // skips this check.
    natal.birthJd?.let { if (jd - it >= 84 * 365.2425) return null to null }
    val kinds = listOf(
        "saturn" to CycleKind.SATURN_RETURN,
        "uranus" to CycleKind.URANUS_OPPOSITION,
        "chiron" to CycleKind.CHIRON_RETURN
    )
    // Only the first event of each kind is used. A failing or empty lookup drops that kind instead
    // of throwing.
    val cycles = kinds.mapNotNull { (name, kind) ->
        runCatching { LifeCycles.rare(natal, kind).firstOrNull()?.jd }.getOrNull()
            ?.let { SolarBig(name, it) }
    }
    // Both picks follow list order (saturn, uranus, chiron), not sorted dates.
    return cycles.lastOrNull { it.jd <= jd } to cycles.firstOrNull { it.jd > jd }
}

/** Год, когда ось узлов в той же паре ворот уже выпадала: ищется среди возвратов Солнца
 * 8–11 лет назад. null, если оси этого года в карте нет или совпадения не нашлось. */
fun solarAxisYear(natal: Chart, cycle: Chart, jd: Double): Int? {
    // Gates defined in the natal chart; both node gates must be among them.
    val defined = natal.definition.activeGates
    // Design is tried first. The first side whose node gates are both defined and channel partners
    // gives the axis.
    fun axis(chart: Chart): Set<Int>? = listOf(Side.DESIGN, Side.PERSONALITY).firstNotNullOfOrNull { side ->
        val north = chart.activations.first { it.planet == Planet.NORTH_NODE && it.side == side }.gate
        val south = chart.activations.first { it.planet == Planet.SOUTH_NODE && it.side == side }.gate
        // GATE_PARTNERS is indexed south - 1, like GATE_CENTER.
        if (north in defined && south in defined && north in GATE_PARTNERS[south - 1]) {
            setOf(north, south)
        } else null
    }
    // Without such an axis in this year's chart there is nothing to match.
    val same = axis(cycle) ?: return null
    // Checks solar returns 8 to 11 years back, each searched from 30 days after the date that many
    // years earlier.
    for (k in 8..11) {
        // A year with no solar return found is skipped.
        val anchor = LifeCycles.at(natal, CycleKind.SOLAR_RETURN, jd - k * 365.2425 + 30) ?: continue
        // Set equality, so north and south may be swapped between the two years.
        if (axis(anchor.chart) == same)
            // The year is taken in the system default time zone, so near New Year it can vary by
            // device zone.
            return Julian.toInstant(anchor.jd).atZone(ZoneId.systemDefault()).year
    }
    return null
}
