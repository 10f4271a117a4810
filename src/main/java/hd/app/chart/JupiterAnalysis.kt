/*
 * Renders the Jupiter return analysis for one cycle, plus a timing block for that return.
 * JupiterAnalysis first checks the date, a feature flag and the account, and only then reads the
 * "cycle.jupiter" text dictionary. Its keys are built from the natal Jupiter and the cycle chart.
 * If the cross text is cut into named sections, the detailed JupiterDeep layout is used; otherwise
 * up to three plain articles appear. Every section is a collapsible JupiterBlock, and a missing
 * chart or text hides its section. Engine lookups fall back to empty results on error, the ingress
 * search runs off the main thread, and Julian days are shown in the device's time zone.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.data.Features
import hd.app.data.LifeCycles
import hd.app.data.Purchases
import hd.app.data.centerKey
import hd.app.screens.Formats
import hd.app.theme.Palette
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.CenterState
import hd.engine.Chart
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.GATE_CENTER
import hd.engine.GateState
import hd.engine.Ingress
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Jupiter's gate ingresses from the return moment up to end, ordered by Julian day so that window
 * can take the first entry and last exit as earliest and latest. Any engine exception gives an
 * empty list, which leaves the years block without month windows or bridges.
 */
private fun jupiterIngresses(context: CycleContext, end: Double): List<Ingress> =
  runCatching {
    Engine.ingresses(context.jd, end, listOf(Planet.JUPITER)).sortedBy { it.jd }
  }.getOrDefault(emptyList())

/**
 * The checks run in a fixed order: the pre-return notice wins over the subscription offer, and
 * texts load only after both pass. Each of the three texts is null when its key cannot be built
 * (no natal personality Jupiter, or no cycle Sun or North Node on that side) or when the
 * dictionary has no entry for it.
 */
@Composable
fun JupiterAnalysis(ctx: CycleContext) {
    // До первого касания анализ закрыт, если функция не включена.
    if (Instant.now().isBefore(Julian.toInstant(ctx.jd)) && !Features.jupiter) {
        JupiterLater(ctx.jd); return
    }
    if (!Account.unlocked) { JupiterOffer(); return }

    val grid = rememberSubject("cycle.jupiter")

    val text = crossKey(ctx)?.let { grid[it] }
    val mindRoad = roadKey(ctx, Side.PERSONALITY)?.let { grid[it] }
    val bodyRoad = roadKey(ctx, Side.DESIGN)?.let { grid[it] }

    // Если текст креста разбит на разделы, показывается развёрнутый разбор.
    val sections = remember(text) { jupiterParts(text.orEmpty()) }
    // Sections are non-empty only when the cross text has at least one heading from PARTS with a
    // non-blank body; otherwise the flat layout below shows the whole cross text as one article.
    if (sections.isNotEmpty()) {
        JupiterDeep(ctx, grid, text.orEmpty(), sections, mindRoad, bodyRoad)
        return
    }

    Column {
        text?.let {
            // Only the cross article starts expanded; both roads start collapsed, and an article's
            // first "## " line, if present, becomes the block title.
            JupiterArticle("cycle-jupiter-article-cross", "Крест издания", it, true)
        }
        mindRoad?.let {
            JupiterArticle("cycle-jupiter-article-mind", "Дорога ума", it,
                color = Palette.side(Side.PERSONALITY))
        }
        bodyRoad?.let {
            JupiterArticle("cycle-jupiter-article-body", "Дорога тела", it,
                color = Palette.side(Side.DESIGN))
        }
        // Когда текстов нет совсем, показывается одна строка вместо пустого места.
        if (text == null && mindRoad == null && bodyRoad == null) {
            Text("Разбор этого возврата по вашему закону пишется — он появится здесь.",
                Modifier.padding(top = 6.dp),
                color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Lays out the detailed analysis in a fixed order, whatever order the sections have in the text. A
 * missing section just drops its block, while the law, spiral and years blocks depend only on the
 * charts and their own texts.
 */
@Composable
private fun JupiterDeep(
    ctx: CycleContext,
    grid: Map<String, String>,
    text: String,
    sections: Map<String, String>,
    mindRoad: String?,
    bodyRoad: String?,
) {
    // Keeps the first line only when it is a heading that names no section, such as a title line
    // before "## суть". That line is then put in front of the task block. A first line like "##
    // суть" is dropped, because jupiterParts already used it as a section marker.
    val heading = text.substringBefore('\n')
        .takeIf { it.startsWith("## ") && it.removePrefix("## ").trim() !in PARTS }
    // End of this return: the next return's Julian day when known, otherwise the start plus the
    // approximate length of a Jupiter return. Both the road halves and the years block use it.
    val end = ctx.until?.jd ?: (ctx.jd + CycleKind.JUPITER_RETURN.approximateDays)
    Column {
        sections["суть"]?.let {
            JupiterBlock("cycle-jupiter-task", "Задача этих лет", true) {
                Markup(listOfNotNull(heading, it).joinToString("\n\n"))
            }
        }
        JupiterLaw(ctx, grid)
        JupiterSpiral(ctx, grid)
        sections["тема"]?.let {
            JupiterBlock("cycle-jupiter-theme", "О чём это издание") {
                Markup(it)
                // Shown only when the natal and cycle personality Suns are in different gates,
                // because sunsKey returns null otherwise.
                sunsKey(ctx)?.let { key -> grid[key] }
                    ?.let { suns -> Markup("## Ваша тема и тема издания\n\n$suns") }
                // ground yields a center only when at least three of the cycle's Sun, Earth and
                // node gates fall in it; the text is keyed by that center and its natal state.
                ground(ctx)?.let { (center, count, key) ->
                    grid[key]?.let { groundText ->
                        Markup("## Куда издание ложится")
                        Text("$count из 8 ворот издания — ${centerWord(center)}",
                            color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        Markup(groundText)
                    }
                }
            }
        }
        sections["закон"]?.let {
            JupiterBlock("cycle-jupiter-meet", "Что закон даёт теме — и тема закону") { Markup(it) }
        }
        sections["роль"]?.let {
            JupiterBlock("cycle-jupiter-role", "В какой роли") { Markup(it) }
        }
        sections["дилеммы"]?.let {
            JupiterBlock("cycle-jupiter-forks", "Развилки этих лет") { Markup(it) }
        }
        sections["тело"]?.let {
            JupiterBlock("cycle-jupiter-body", "Что идёт помимо ума",
                color = Palette.side(Side.DESIGN)) { Markup(it) }
        }
        mindRoad?.let {
            JupiterArticle("cycle-jupiter-article-mind", "Дорога ума", halves(it, ctx.jd, end),
                color = Palette.side(Side.PERSONALITY))
        }
        bodyRoad?.let {
            JupiterArticle("cycle-jupiter-article-body", "Дорога тела", halves(it, ctx.jd, end),
                color = Palette.side(Side.DESIGN))
        }
        sections["рост"]?.let {
            JupiterBlock("cycle-jupiter-growth", "Чему учит и во что врастает") { Markup(it) }
        }
        JupiterYears(ctx, grid, end)
        sections["признаки"]?.let {
            JupiterBlock("cycle-jupiter-signs", "Как узнать, что издание идёт верно") { Markup(it) }
        }
    }
}

// Названия разделов, которые текст может задавать заголовками «## имя».
private val PARTS = setOf("суть","тема","закон","роль","дилеммы","тело","рост","признаки")

/**
 * Short month names indexed by monthValue − 1, so January is index 0 and December is 11.
 */
private val MONTHS = listOf("янв","фев","мар","апр","май","июн","июл","авг","сен","окт","ноя","дек")

/**
 * Splits text into sections at "## name" lines whose trimmed name is in PARTS. Lines before the
 * first such heading are dropped, other "## " lines stay as content of the current section, and a
 * repeated name appends to its first bucket. The result keeps first-appearance order, trims each
 * body and removes empty ones. Example: "intro\n## суть\nA\n## прочее\nB\n## тема" gives only суть
 * = "A\n## прочее\nB", since тема is empty.
 */
fun jupiterParts(text: String): Map<String, String> {
    val buckets = LinkedHashMap<String, StringBuilder>()
    var current: StringBuilder? = null
    for (line in text.replace("\r\n", "\n").lines()) {
        val name = line.takeIf { it.startsWith("## ") }?.removePrefix("## ")?.trim()
            ?.takeIf { it in PARTS }
        if (name != null) { current = buckets.getOrPut(name) { StringBuilder() } }
        else if (current != null) current.append(line).append('\n')
    }
    return buckets.mapValues { it.value.toString().trim() }.filterValues { it.isNotEmpty() }
}

// Служебные заголовки половин дороги заменяются заголовками с годами.
fun halves(text: String, from: Double, to: Double): String {
    // The midpoint of the two Julian days splits the road into two halves labelled with years.
    // Headings match only exactly after trimming, and all other lines pass through unchanged. For
    // example, if from falls in March 2024 and to in March 2036, the midpoint falls in 2030,
    // giving "Первые шесть лет · 2024–2030".
    val mid = (from + to) / 2
    return text.replace("\r\n", "\n").lines().joinToString("\n") { line ->
        when (line.trim()) {
            "## первая половина" -> "## Первые шесть лет · ${year(from)}–${year(mid)}"
            "## вторая половина" -> "## Вторые шесть лет · ${year(mid)}–${year(to)}"
            "## итог" -> "## Чему учит дорога"
            else -> line
        }
    }
}

/**
 * Calendar year in the device's time zone, so a Julian day near midnight on New Year's Eve can
 * give different years in different zones.
 */
private fun year(jd: Double) =
    Julian.toInstant(jd).atZone(ZoneId.systemDefault()).year

/**
 * Produces a label like "мар 2025". window compares these labels, so two dates count as the same
 * month only when both month and year match.
 */
private fun month(jd: Double): String {
    val d = Julian.toInstant(jd).atZone(ZoneId.systemDefault())
    return "${MONTHS[d.monthValue - 1]} ${d.year}"
}

/**
 * Gate number plus the part of its Content title before the first ". ", with a leading "Врата "
 * removed. With no title, only the number is returned; for example, a title "Врата X. Y" for gate
 * 12 gives "12 · X".
 */
private fun gateWord(g: Int) =
    "$g" + (Content.gate(g)?.title?.substringBefore(". ")?.removePrefix("Врата ")
        ?.let { " · $it" } ?: "")

/**
 * This is an exhaustive when expression over Center, so adding a Center entry breaks compilation
 * here until it gets a phrase.
 */
private fun centerWord(c: Center) = when (c) {
    Center.HEAD -> "в головном центре"
    Center.AJNA -> "в аджне"
    Center.THROAT -> "в горловом центре"
    Center.G -> "в центре Джи"
    Center.HEART -> "в сердечном центре"
    Center.SPLEEN -> "в селезёночном центре"
    Center.SOLAR_PLEXUS -> "в солнечном сплетении"
    Center.SACRAL -> "в сакральном центре"
    Center.ROOT -> "в корневом центре"
}

/** Закон: натальный Юпитер личности и, если есть, Юпитер дизайна. */
@Composable
private fun JupiterLaw(context: CycleContext, grid: Map<String, String>) {
    // The block needs the natal personality Jupiter and its law text; without either, nothing is
    // drawn. The design Jupiter is optional and only adds the body-law texts.
    val law = context.natal.at(Planet.JUPITER, Side.PERSONALITY) ?: return
    val text = grid["cycle.jupiter law=${law.gate} line=${law.line} part=law view=full"] ?: return
    val body = context.natal.at(Planet.JUPITER, Side.DESIGN)
    val move = context.cycle.at(Planet.JUPITER, Side.DESIGN)
    // Any gate state other than in a channel or hanging is keyed as "open".
    val state = when (context.natal.definition.stateOf(law.gate)) {
        GateState.IN_CHANNEL -> "channel"
        GateState.HANGING -> "hanging"
        else -> "open"
    }
    JupiterBlock("cycle-jupiter-law", "Ваш закон", false) {
        // Header line such as "12 · X, линия 3", followed by the body law when a design Jupiter
        // exists.
        Text("${gateWord(law.gate)}, линия ${law.line}" +
                (body?.let { " · закон тела — ${gateWord(it.gate)}, линия ${it.line}" } ?: ""),
            color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Markup(text)
        grid["cycle.jupiter law=${law.gate} part=state state=$state view=full"]
            ?.let { Markup("## Закон в вашей карте\n\n$it") }
        if (body != null) {
            grid["cycle.jupiter body=${body.gate} line=${body.line} part=law view=full"]
                ?.let { Markup("## Закон тела\n\n$it") }
            grid["cycle.jupiter body=${body.gate} law=${law.gate} part=pair view=full"]
                ?.let { Markup("## Два закона вместе\n\n$it") }
            // Юпитер дизайна цикла в тех же воротах, но на другой линии.
            if (move != null && move.gate == body.gate && move.line != body.line) {
                grid["cycle.jupiter body=${move.gate} line=${move.line} part=move view=full"]
                    ?.let { Markup("## Закон тела в этом издании\n\n$it") }
            }
        }
    }
}

/** Все возвраты Юпитера с возрастом; ближайший к текущему выделен. */
@Composable
private fun JupiterSpiral(context: CycleContext, grid: Map<String, String>) {
    val natal = context.natal
    // Keyed on the natal chart only, so the list of returns is recomputed when the chart changes
    // but not when the shown cycle does. An engine failure gives an empty list and hides the
    // block.
    val editions = remember(natal) {
        runCatching { LifeCycles.rare(context.natal, CycleKind.JUPITER_RETURN) }.getOrDefault(emptyList())
    }
    // Ages need the birth Julian day, so without it the block is skipped.
    val birth = context.natal.birthJd ?: return
    if (editions.isEmpty()) return
    // Index of the return nearest the shown cycle's Julian day; that row is highlighted and
    // selects the age text.
    val here = editions.indices.minByOrNull { abs(editions[it].jd - context.jd) } ?: return
    JupiterBlock("cycle-jupiter-spiral", "Где вы на спирали", false) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            editions.forEachIndexed { i, c ->
                val sun = c.chart.at(Planet.SUN, Side.PERSONALITY) ?: return@forEachIndexed
                // Whole years, truncated: 4383 days / 365.25 = 12.0 gives 12, while 4382 days
                // gives 11.997 and so 11.
                val age = ((c.jd - birth) / 365.25).toInt()
                val profile = c.chart.profile
                Row(Modifier.fillMaxWidth()) {
                    Text("${year(c.jd)} · $age", Modifier.weight(0.34f),
                        color = Palette.text, fontSize = 13.sp,
                        fontWeight = if (i == here) FontWeight.SemiBold else FontWeight.Normal)
                    Text("${gateWord(sun.gate)}, роль ${profile.personality}/${profile.design}",
                        Modifier.weight(0.66f),
                        color = if (i == here) Palette.text else Palette.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (i == here) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
        // The age text is keyed by the 1-based return number, so the first return in the list
        // reads edition=1.
        grid["cycle.jupiter edition=${here + 1} part=age view=full"]?.let { Markup(it) }
    }
}

/** Ключ текста о натальном Солнце и Солнце цикла; null, если ворота совпадают. */
private fun sunsKey(ctx: CycleContext): String? {
    val natal = ctx.natal.at(Planet.SUN, Side.PERSONALITY) ?: return null
    val cycle = ctx.cycle.at(Planet.SUN, Side.PERSONALITY) ?: return null
    if (natal.gate == cycle.gate) return null
    return "cycle.jupiter natal=${natal.gate} part=suns sun=${cycle.gate} view=full"
}

/** Центр, куда ложатся не меньше трёх ворот Солнца, Земли и узлов цикла. */
fun ground(ctx: CycleContext): Triple<Center, Int, String>? {
    // Gates of the cycle's Sun, Earth and both nodes on both sides; a gate reached by two of them
    // counts twice.
    val sphereGates = ctx.cycle.activations
        .filter { it.planet in setOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE) }
        .map { it.gate }
    // GATE_CENTER is indexed from zero, while gates start at 1.
    val counts = sphereGates.groupingBy { GATE_CENTER[it - 1] }.eachCount()
    // When counts tie, the first center in grouping order wins. If the top center has fewer than
    // three gates, for example counts 2, 2, 2, 2, the result is null.
    val (center, n) = counts.maxByOrNull { it.value } ?: return null
    if (n < 3) return null
    // The text depends on whether the natal chart defines that center; any other center state is
    // keyed as "open".
    val state = if (ctx.natal.definition.stateOf(center) == CenterState.DEFINED) "defined" else "open"
    return Triple(center, n, "cycle.jupiter center=${centerKey(center)} part=ground state=$state view=full")
}

/** Месяц входа в ворота и, если есть, месяц выхода из них. */
private fun window(ingresses: List<Ingress>, gate: Int): String? {
    // Uses the first entry into the gate and the last exit from it, so any re-entries between them
    // fold into one span. With no exit, only the entry month is shown. If both ends fall in the
    // same month, one label is shown; otherwise, for example, "мар 2025 — июн 2025".
    val enter = ingresses.firstOrNull { it.toGate == gate } ?: return null
    val leave = ingresses.lastOrNull { it.fromGate == gate } ?: return month(enter.jd)
    return if (month(enter.jd) == month(leave.jd)) month(enter.jd)
        else "${month(enter.jd)} — ${month(leave.jd)}"
}

/** Даты цикла, повороты закона и каналы, которые транзит замыкает на время. */
@Composable
private fun JupiterYears(ctx: CycleContext, grid: Map<String, String>, end: Double) {
    // The whole block needs the natal personality Jupiter and the turns text; without either,
    // nothing is drawn.
    val law = ctx.natal.at(Planet.JUPITER, Side.PERSONALITY) ?: return
    val turns = grid["cycle.jupiter law=${law.gate} part=turns view=full"] ?: return
    // Starts as an empty list and is replaced when the ingress search on Dispatchers.Default
    // finishes. Until then, turn headings show no months and no bridges are listed. The search
    // restarts when the return moment or end changes.
    val path by produceState(emptyList<Ingress>(), ctx.jd, end) {
        value = withContext(Dispatchers.Default) {
            jupiterIngresses(ctx, end)
        }
    }
    // Each mark is an angle in degrees added to natal Jupiter's longitude; the gate at that
    // shifted longitude names the turn.
    val marks = listOf("первая четверть" to 90.0, "середина" to 180.0, "последняя четверть" to 270.0)
    val text = turns.replace("\r\n", "\n").lines().joinToString("\n") { line ->
        val mark = marks.firstOrNull { line.trim() == "## ${it.first}" } ?: return@joinToString line
        // The month window in which Jupiter enters this gate during the cycle is appended as its
        // own paragraph under the heading.
        val gate = Wheel.positionOf(mark.second + law.position.longitude).gate
        val title = mark.first.replaceFirstChar { it.uppercase(Locale.ROOT) }
        "## $title · ${gateWord(gate)}" + (window(path, gate)?.let { "\n\n$it" } ?: "")
    }
    // Bridges: for each ingress into a gate the natal chart lacks, every channel whose partner
    // gate is natally active is recorded under its key. The months of those ingresses are kept in
    // first-seen order, without repeats.
    val active = ctx.natal.definition.activeGates
    val bridges = LinkedHashMap<String, MutableList<String>>()
    for (ingress in path) {
        // Entering a gate the natal chart already activates completes nothing new, so such
        // ingresses are skipped.
        if (ingress.toGate in active) continue
        for (def in CHANNELS) {
            // Channels that do not contain the entered gate are skipped; otherwise other is the
            // channel's second gate.
            val other = when (ingress.toGate) {
                def.a -> def.b
                def.b -> def.a
                else -> continue
            }
            if (other in active) {
                val months = bridges.getOrPut(def.key) { mutableListOf() }
                if (month(ingress.jd) !in months) months.add(month(ingress.jd))
            }
        }
    }
    JupiterBlock("cycle-jupiter-years", "По годам", false) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ctx.cycle.designJd?.let { Line("Тело уже в новом издании", date(it)) }
            Line("Возврат", date(ctx.jd))
            Line("Вторая половина", date((ctx.jd + end) / 2))
            val until = ctx.until
            // Adds the prefix "около " unless the next return's date is known and exact.
            Line("Следующий возврат", (if (until != null && !until.approximate) "" else "около ") + date(end))
        }
        Markup(text)
        // The heading and list appear only when at least one bridge was found; the optional intro
        // text goes under the heading.
        if (bridges.isNotEmpty()) {
            Markup("## Каналы, которые закон замыкает на время" +
                    (grid["cycle.jupiter part=bridges view=full"]?.let { "\n\n$it" } ?: ""))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for ((key, months) in bridges) {
                    Line(key + (Content.channel(key)?.name?.let { " $it" } ?: ""), months.joinToString(", "))
                }
            }
        }
    }
}

/**
 * First activation with that planet and side; null when the chart has none.
 */
private fun Chart.at(p: Planet, side: Side) =
    activations.firstOrNull { it.planet == p && it.side == side }

/** Ворота натального Юпитера личности. */
private fun lawGate(ctx: CycleContext): Int? =
    ctx.natal.at(Planet.JUPITER, Side.PERSONALITY)?.gate

/** Ключ текста креста издания. */
private fun crossKey(ctx: CycleContext): String? {
    // Null when the natal personality Jupiter or the cycle personality Sun is missing. For
    // example, law 12, profile 3/5 and Sun in 40 give "cycle.jupiter law=12 profile=3-5 sun=40
    // view=full".
    val law = lawGate(ctx) ?: return null
    val sun = ctx.cycle.at(Planet.SUN, Side.PERSONALITY) ?: return null
    val profile = ctx.cycle.profile
    return "cycle.jupiter law=$law profile=${profile.personality}-${profile.design} sun=${sun.gate} view=full"
}

/** Ключ текста дороги по северному узлу цикла на одной стороне. */
private fun roadKey(ctx: CycleContext, side: Side): String? {
    // The key combines the law gate with the line and gate of the cycle's North Node on the given
    // side; null when either activation is missing.
    val law = lawGate(ctx) ?: return null
    val node = ctx.cycle.at(Planet.NORTH_NODE, side) ?: return null
    val suffix = if (side == Side.DESIGN) "design" else "personality"
    return "cycle.jupiter law=$law line=${node.line} north=${node.gate} side=$suffix view=full"
}

/** Статья: первая строка «## …» становится заголовком блока, иначе берётся fallback. */
@Composable
fun JupiterArticle(
    key: String,
    fallback: String,
    text: String,
    startOpen: Boolean = false,
    color: Color = Palette.text,
    note: String? = null,
) {
    // The title comes from the first line only when it starts with "## ", and the body is then the
    // rest after the first newline, trimmed. Otherwise the whole text is the body and fallback is
    // the title.
    val first = text.substringBefore('\n').takeIf { it.startsWith("## ") }
    val title = first?.removePrefix("## ")?.trim()
    val body = if (title != null) text.substringAfter('\n').trim() else text
    JupiterBlock(key, title ?: fallback, startOpen, color) {
        if (note != null) Text(note, color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Markup(body)
    }
}

@Composable
private fun JupiterLater(d: Double) {
    Text("Анализ этого возврата откроется ${date(d)} — с первого касания: раньше издание ещё не действует. Карту и ворота можно посмотреть уже сейчас.",
        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
}

@Composable
private fun JupiterOffer() {
    Text("Анализ возврата Юпитера — в подписке, по карте, на которую она оформлена." +
            (if (Purchases.subscribed) " Ваша подписка — на другую карту: там он открыт." else ""),
        Modifier.padding(top = 6.dp),
        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
}

/** Раскрывающийся блок: заголовок со стрелкой, содержимое и разделитель. */
@Composable
fun JupiterBlock(
    key: String,
    title: String,
    startOpen: Boolean = false,
    color: Color = Palette.text,
    content: @Composable () -> Unit,
) {
    // Open state and scroll anchor come from tocHead under key, and OpenOnce receives startOpen
    // for that head. The content lambda is composed only while the block is open; the divider is
    // drawn either way.
    val head = tocHead(key, title)
    OpenOnce(head, key, startOpen)
    Row(Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f),
            color = color,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Icon(if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            null, Modifier.size(20.dp), tint = Palette.text)
    }
    if (head.open) {
        TocBody(head) {
            Column(Modifier.padding(start = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

/** Даты касаний, середины дороги и следующего возврата. */
@Composable
fun JupiterTimeBlock(ctx: CycleContext) {
    // Keyed on the whole context; if the engine throws, only the return moment is listed, as the
    // first touch.
    val touches = remember(ctx) {
        runCatching { LifeCycles.touches(ctx.natal, Cycle(ctx.kind, ctx.jd, ctx.natal, ctx.cycle)) }
            .getOrDefault(listOf(ctx.jd))
    }
    // Same end rule as the detailed analysis: the next return when known, otherwise the
    // approximate length of a Jupiter return.
    val end = ctx.until?.jd ?: (ctx.jd + CycleKind.JUPITER_RETURN.approximateDays)
    val half = (ctx.jd + end) / 2
    val time = rememberSubject("cycle.time")
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Время возврата", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        ctx.cycle.designJd?.let { Line("Тело уже в новом издании", date(it)) }
        // Labels cover three touches; any index above 1 reads "Третье касание".
        touches.forEachIndexed { i, it ->
            Line(when (i) {
                0 -> "Первое касание — возврат"
                1 -> "Второе касание"
                else -> "Третье касание"
            }, date(it))
        }
        Line("Вторая половина дороги", date(half))
        val until = ctx.until
        Line("Следующий возврат", (if (until != null && !until.approximate) "" else "около ") + date(end))
        time["cycle.time kind=jupiter view=full"]?.let {
            Column(Modifier.padding(top = 6.dp)) { Markup(it) }
        }
        HorizontalDivider(Modifier.padding(top = 8.dp), color = Palette.outline)
    }
}

@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = Palette.text, fontSize = 13.sp)
        Text(value, color = Palette.textMuted, fontSize = 13.sp)
    }
}

/**
 * Formats the Julian day with Formats.date in the device's time zone.
 */
private fun date(jd: Double): String =
    Julian.toInstant(jd).atZone(ZoneId.systemDefault()).format(Formats.date)
