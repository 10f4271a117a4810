/*
 * Renders the definition tab of a chart. It first sorts the defined centers into connected parts,
 * then builds headed sections from an article looked up by keys built from the definition kind,
 * the chart type and the authority. A locked account sees only a subscriber notice, and a missing
 * article gets a placeholder. Split and quadruple definitions also list their gaps, each with
 * foldable bridges that share one open-key state, remembered per definition. Helpers group centers
 * into parts, name them, turn gaps into bridge items and cut markdown at "## " headings.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Definition
import hd.engine.DefinitionKind
import hd.engine.Derived
import hd.engine.Gap
import hd.engine.GapKind
import hd.engine.HdType
import hd.engine.Splits
import kotlin.math.max
import kotlin.math.min

/**
 * partName reads this map with getValue, so a center without an entry here would throw.
 */
private val PART_NAMES = mapOf(
    Center.HEAD to "вопросы", Center.AJNA to "ум",
    Center.THROAT to "голос", Center.G to "направление",
    Center.HEART to "воля", Center.SPLEEN to "чутьё",
    Center.SOLAR_PLEXUS to "чувства", Center.SACRAL to "жизненная сила",
    Center.ROOT to "давление",
)

@Composable
fun DefinitionTab(definition: Definition, type: HdType? = null) {
    val kind = Splits.kindOf(definition)
    if (kind == DefinitionKind.NONE) {
        Text(
            "Замкнутых каналов нет — постоянной определённости тоже. Это карта рефлектора: о ней говорит описание типа.",
            modifier = Modifier.padding(bottom = 12.dp), color = Palette.textMuted,
            fontSize = 13.sp, lineHeight = 18.sp,
        )
        return
    }
    val (k, heading, sub) = when (kind) {
        DefinitionKind.SINGLE -> Triple("single", "Вы — одно целое", "Единичная определённость")
        DefinitionKind.SPLIT -> Triple("split", "В вас две части", "Двойная определённость")
        DefinitionKind.TRIPLE -> Triple("triple", "В вас три части", "Тройная определённость")
        DefinitionKind.QUADRUPLE -> Triple("quad", "В вас четыре части", "Четверная определённость")
        // This branch only makes the when exhaustive, because NONE has already returned above.
        DefinitionKind.NONE -> return
    }
    val unlocked = Account.unlocked
    val article = rememberSubject("definition")
    val body = article["definition kind=$k view=full"]
    // Gaps are looked up only for SPLIT and QUADRUPLE. The result is kept until the definition
    // changes.
    val gaps = remember(definition) {
        if (kind == DefinitionKind.SPLIT || kind == DefinitionKind.QUADRUPLE) Splits.independentGaps(definition)
        else emptyList()
    }
    // Null means no bridge fold is open. A new definition resets it, because the definition is the
    // remember key.
    val openKey = remember(definition) { mutableStateOf<String?>(null) }
    val parts = remember(definition) { partsOf(definition) }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column {
            Text(heading, fontSize = 17.sp, color = Palette.text, fontWeight = FontWeight.SemiBold)
            Text(sub, fontSize = 12.sp, color = Palette.textMuted, lineHeight = 16.sp)
        }
        if (!unlocked) {
            ForSubscribers("Описание определённости")
        } else {
            if (body == null) {
                Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
            } else {
                // The intro is the text before the first "## " heading. toMap keeps the last body
                // when a heading repeats and keeps insertion order. The map is mutable so each
                // known heading can be removed once it is placed, leaving only unknown ones for
                // the generic loop.
                val (intro, rest) = split(body)
                val sections = rest.toMap().toMutableMap()
                Markup(intro)

                if (parts.size > 1)
                    Point("Ваши части") { DefinitionTabMarkupContent(parts)() }

                if (gaps.isNotEmpty()) {
                    Point(
                        "Чего вам не хватает",
                        if (gaps.size > 1) "Ваши разрывы" else "Ваш разрыв",
                    ) { GapsBlock(gaps, article, openKey) }
                }

                // Only these four types have a per-type text, so any other type or a null type
                // skips the section.
                val ty = when (type) {
                    HdType.MANIFESTOR -> "manifestor"; HdType.GENERATOR -> "generator"
                    HdType.MANIFESTING_GENERATOR -> "mg"; HdType.PROJECTOR -> "projector"
                    else -> null
                }
                if (ty != null) Point("Как это живёт в вас") {
                    Keyed(article["definition kind=$k type=$ty view=full"])
                }

                val auth = Derived.authority(definition)
                // SINGLE always gets null here, and so does any authority outside these five. In
                // those cases the "which part decides" block is hidden.
                val code = if (kind != DefinitionKind.SINGLE) when (auth) {
                    Authority.EMOTIONAL -> "emotional"; Authority.SACRAL -> "sacral"
                    Authority.SPLENIC -> "splenic"; Authority.EGO -> "ego"
                    Authority.SELF -> "self"; else -> null
                } else null
                Point("Как вы понимаете и решаете") {
                    sections.remove("Восприятие и решения")?.let { Markup(it) }
                    if (code != null) {
                        val c = Derived.authorityCenter(auth)
                        // This picks the part that contains the authority center. If there is
                        // none, the subtitle stays empty.
                        val part = if (c == null) null else parts.firstOrNull { c in it }
                        val sub = if (part == null) "" else "У вас это часть: ${partName(part)}"
                        Point("Какая часть решает", sub) { DefinitionTabKeyedContent(article, code)() }
                    }
                }

                sections.remove("Отношения")
                    ?.let { Point("С людьми") { Markup(it) } }
                sections.remove("Работа и реализация")
                    ?.let { Point("В работе") { Markup(it) } }
                sections.remove("Где ум вас обманывает")?.let {
                    Point("Где ум вас обманывает") { Markup(it) }
                }
                // The finale is taken out before the loop, so it always comes last. Leftover
                // sections keep their order from the article.
                val finale = sections.remove("Как вернуться к себе")
                sections.forEach { (h, t) -> Point(h) { Markup(t) } }
                finale?.let {
                    Point("Как вернуться к себе") { Markup(it) }
                }
            }
        }
    }
}

// текст по ключу или заглушка, если его нет
@Composable
internal fun Keyed(text: String?) {
    if (text != null) Markup(text)
    else Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
}

// группы определённых центров по связности
fun partsOf(d: Definition): List<List<Center>> {
    // Defined centers are visited in enum order. Each one joins the first group whose first center
    // is connected to it, or else starts a new group. For example, with A connected to B and C
    // connected to neither, the result is [[A, B], [C]]. Groups are never empty.
    val groups = ArrayList<MutableList<Center>>()
    for (c in Center.entries.filter { it in d.definedCenters }) {
        val g = groups.firstOrNull { d.connected(it.first(), c) }
        if (g != null) g.add(c) else groups.add(mutableListOf(c))
    }
    return groups
}

/**
 * For example, [x, y, z] gives "x, y и z", and a single center gives just its name. An empty list
 * would throw, but partsOf never yields one.
 */
private fun partName(p: List<Center>): String {
    val names = p.map { PART_NAMES.getValue(it) }
    return if (names.size == 1) names[0]
    else names.dropLast(1).joinToString(", ") + " и " + names.last()
}

internal fun partsText(parts: List<List<Center>>): String {
    // Two parts get a pair of labels, otherwise up to four ordinal labels are used. A fifth part
    // would index past the list.
    val labels = if (parts.size == 2) listOf("Одна часть", "Другая")
    else listOf("Одна часть", "Вторая", "Третья", "Четвёртая")
    return parts.mapIndexed { i, p -> "${labels[i]} — ${partName(p)}." }.joinToString("\n\n")
}

@Composable
private fun GapsBlock(gaps: List<Gap>, article: Map<String, String>, openKey: MutableState<String?>) {
    val bridges = rememberSubject("bridge")
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        gaps.forEach { gap ->
            val gk = when (gap.kind) {
                GapKind.NARROW -> "gates"; GapKind.WIDE -> "channel"; GapKind.OTHER -> "other"
            }
            // Without a multiline flag, ^ matches only the start of the text. So only a leading
            // "## " heading line and the blank lines after it are stripped.
            article["definition gap=$gk view=full"]
                ?.replace(Regex("^## [^\\n]*\\n+"), "")?.let { Markup(it) }

            val items = bridgesOf(gap)
            // Each fold draws a divider above itself, and this one closes the list below the last
            // fold.
            if (items.isNotEmpty()) Column {
                items.forEach { BridgeFold(it, bridges[it.key], openKey) }
                HorizontalDivider(color = Palette.outline)
            }
        }
    }
}

@Composable
private fun BridgeFold(item: BridgeItem, body: String?, openKey: MutableState<String?>) {
    // The body is split at the first blank line into at most two pieces. The first piece becomes
    // the title with surrounding ** removed, and the rest goes to the fold content. With no body,
    // the label falls back to item.title.
    val parts = body?.split(Regex("\\n\\s*\\n"), 2)
    val label = parts?.first()?.trim()?.removeSurrounding("**") ?: item.title
    // Prefixing the key ties the open state to this bridge within the shared openKey.
    val s = sectionHead("bridge-${item.key}", label, openKey)
    HorizontalDivider(color = Palette.outline)
    Row(modifier = s.anchor.fillMaxWidth().clickable(onClick = s.toggle)
        .padding(horizontal = 0.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            TocTitle(label, s.shape, s.open, 14.sp,
                if (s.open) FontWeight.SemiBold else FontWeight.Medium)
            Text(item.note, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Icon(
            if (s.open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.textMuted,
        )
    }
    AnimatedVisibility(s.open,
        enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
        Column(Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 14.dp)) {
            TocBody(s) { BridgeFoldContent(parts)() }
        }
    }
}

private fun bridgesOf(gap: Gap): List<BridgeItem> = when (gap.kind) {
    GapKind.WIDE -> {
        // Only bridges made of exactly one channel are kept, with duplicates removed. Endpoints
        // are ordered low to high, and the content lookup tries both orders. For example, a=34,
        // b=20 gives key "20-34" and tries "20-34" first, then "34-20".
        val chs = gap.bridges.filter { it.channels.size == 1 }
            .map { it.channels.single() }.distinct()
        chs.map { ch ->
            val lo = min(ch.a, ch.b); val hi = max(ch.a, ch.b)
            val ex = Content.channel("$lo-$hi") ?: Content.channel("$hi-$lo")
            val label = if (ex == null) "Канал $lo-$hi" else "Канал $lo-$hi · ${ex.name}"
            BridgeItem("bridge channel=$lo-$hi view=full", label, label)
        }
    }
    else -> gap.bridges.flatMap { it.missingGates }.distinct().sorted().map { g ->
        val ex = Content.gate(g)
        // The label is the gate title up to its first ". ", followed by the gate number. For
        // example, title "X. Y" for gate 12 gives "X · 12". Without content, the label is "Ворота
        // 12".
        val label = ex?.title?.substringBefore(". ")?.let { "$it · $g" } ?: "Ворота $g"
        BridgeItem("bridge gate=$g view=full", label, label)
    }
}

private fun split(body: String): Pair<String, List<Pair<String, String>>> {
    // (?m) lets ^ match at every line start, so the text is cut at each "## " heading. Each
    // piece's first line is its heading and the rest is its body, empty when there is no newline.
    // For example, "Intro\n## A\ntext" gives ("Intro", [("A", "text")]).
    val sections = body.split(Regex("(?m)^## "))
    return sections.first().trim() to sections.drop(1).map {
        it.substringBefore('\n').trim() to it.substringAfter('\n', "").trim()
    }
}
