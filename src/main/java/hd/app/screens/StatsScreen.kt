package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.Donut
import hd.app.chart.DonutSlice
import hd.app.chart.LineTrend
import hd.app.chart.Pill
import hd.app.chart.TrendSeries
import hd.app.chart.VariableShareGrid
import hd.app.chart.rememberSubject
import hd.app.data.Content
import hd.app.data.GlobalStats
import hd.app.data.OuterSide
import hd.app.data.OuterSides
import hd.app.data.PlanetStats
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Circuit
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Quarter
import java.time.Year
import kotlin.ranges.IntRange

// ---------------------------------------------------------------------------
// Pure data builders
// ---------------------------------------------------------------------------

private const val SLICE_AHEAD = 10

/** All 16 variable codes "D<s> P<p>", with s as the outer and p as the inner loop over LL, LR, RL, RR. */
private val VARIABLE_CODES: List<String> = listOf("LL", "LR", "RL", "RR")
    .let { side -> side.flatMap { s -> listOf("LL", "LR", "RL", "RR").map { p -> "D$s P$p" } } }

/** Years covered by the global stats. */
private val STATS_YEARS: List<Int> get() = GlobalStats.years

/** Весь слой «Статистика»: две выпадающие шапки + активная секция (год или срез). */
@Composable
fun StatsTab(resumeYear: Int? = null, resumeRange: IntRange? = null) {
    // Стартуем на текущем годе (если он есть в списке, иначе на первом году списка).
    // Если переданы resumeYear/resumeRange — сразу показываем их.
    val today = Year.now().value
    // remember has no keys, so resumeYear and resumeRange are read only on first composition.
    var year by remember {
        mutableStateOf(resumeYear ?: if (today in STATS_YEARS) today else STATS_YEARS.first())
    }
    var slice by remember { mutableStateOf<IntRange?>(resumeRange) }
    // A single value keeps at most one dropdown open.
    var openDrop by remember { mutableStateOf(Panel.NONE) }
    // The last dropdown opened; it stays shown while the panel shrinks away.
    var lastDrop by remember { mutableStateOf(Panel.YEAR) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DropTitle(
                "${year} год",
                slice == null,
                openDrop == Panel.YEAR,
                { openDrop = if (openDrop == Panel.YEAR) Panel.NONE else Panel.YEAR; lastDrop = Panel.YEAR },
            )
            Box(Modifier.width(28.dp))
            DropTitle(
                slice?.let { "Срез ${it.first} – ${it.last}" } ?: "Срез дат",
                slice != null,
                openDrop == Panel.SLICE,
                { openDrop = if (openDrop == Panel.SLICE) Panel.NONE else Panel.SLICE; lastDrop = Panel.SLICE },
            )
        }

        AnimatedVisibility(
            visible = openDrop != Panel.NONE,
            enter = expandVertically(tween(260, easing = SLIDE_EASING), Alignment.Top),
            exit = shrinkVertically(tween(200, easing = SLIDE_EASING), Alignment.Top),
        ) {
            Column {
                if (lastDrop == Panel.YEAR) {
                    // Picking a year drops the slice, so the year content shows again.
                    YearWheel(STATS_YEARS, year, { year = it; slice = null }, Modifier.padding(top = 4.dp),
                        { openDrop = Panel.NONE })
                } else {
                    // The default slice starts at this year, clamped into STATS_YEARS: with today
                    // 2031 and a last year of 2028 it starts at 2028.
                    val baseFrom = today.coerceIn(STATS_YEARS.first(), STATS_YEARS.last())
                    // The draft spans ten years at most, cut at the last year: from 2020 with a
                    // last year of 2025 gives 2020–2025. It is kept only once the picker confirms
                    // it.
                    val draft = slice ?: IntRange(baseFrom, (baseFrom + SLICE_AHEAD).coerceAtMost(STATS_YEARS.last()))
                    SlicePicker(draft, { slice = it; openDrop = Panel.NONE })
                }
                HorizontalDivider(color = Palette.outline)
            }
        }

        // The local copy lets `slice` smart-cast to non-null, which a delegated var cannot do.
        val current = slice
        if (current != null) SliceContent(current) else YearContent(year)
    }
}

@Composable
fun PlanetsContent(planet: Planet? = null) {
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "Где планета фиксирует линии И-Цзина: доля от всех её фиксаций. ▲ — экзальтации, ▽ — падения.",
            fontSize = 12.sp, lineHeight = 16.sp, color = Palette.textMuted,
        )
        // A block is highlighted only when its planet equals the argument, so the default null
        // highlights none.
        for (stat in PlanetStats.all) PlanetBlock(stat, stat.planet == planet)
        OuterInWorld()
    }
}

@Composable private fun OuterInWorld() {
    // The stamp needs at least 5 characters, or substring(5) below throws; with 5 or 6 the month
    // part comes out short. A stamp starting "2024-05" gives "05.2024".
    val sides = OuterSides.computed
    Column(
        Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Нептун и Плутон в мире", color = Palette.text,
            style = centered.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        // Characters 5..6 of the computed stamp, a dot, then its first four characters.
        val years = "${sides.take(7).substring(5)}.${sides.take(4)}"
        Text(
            "Медленная планета фиксирует сторону линии у целого поколения: родившиеся в эти годы " +
                "несут её всю жизнь. Когда носителей не остаётся, этого качества нет в мире, пока " +
                "планета не вернётся в ворота линии или в гармонические. Посчитано на $years.",
            fontSize = 12.sp, lineHeight = 16.sp, color = Palette.textMuted,
        )
        HorizontalDivider(color = Palette.outline)
        // Blocks appear in this fixed order: Neptune, then Pluto.
        for (planet in listOf(Planet.NEPTUNE, Planet.PLUTO)) OuterPlanetBlock(planet)
    }
}

/** Сворачиваемый блок одной планеты (тап — список).*/
@Composable
private fun OuterPlanetBlock(planet: Planet) {
    // Not keyed on planet, so the open state stays if this position is recomposed with a different
    // planet.
    var expanded by remember { mutableStateOf(false) }
    // Sides are rebuilt only when the planet changes, not on every toggle.
    val sides = remember(planet) { OuterSides.of(planet) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The painter may be null; the text glyph then stands in at the same place.
            val icon = PlanetIcons.painter(planet)
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.text,
                )
            } else {
                Text(glyph(planet), color = Palette.text, style = centered.copy(fontSize = 14.sp))
            }
            // The weight takes all free width, pushing the chevron to the right edge.
            Text(
                Names.of(planet),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = Palette.text,
                style = centered.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(20.dp),
                tint = Palette.textMuted,
            )
        }
        HorizontalDivider(color = Palette.outline)
        if (expanded) {
            Column(
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Absent sides come first, the soonest to return at the top
                val absent = sides.filter { it.state == OuterSide.State.ABSENT }.sortedBy { it.next ?: Int.MAX_VALUE }
                val now = sides.filter { it.state == OuterSide.State.NOW }
                val present = sides.filter { it.state == OuterSide.State.PRESENT }

                SideRows("Нет в мире — ${absent.size}", absent) { s ->
                    "было ${years(s.lastFrom, s.lastTo)} · вернётся ${s.next ?: "—"}"
                }
                SideRows("Действует сейчас — ${now.size}", now) { s ->
                    "до ${s.until} · снова ${s.next ?: "—"}"
                }
                // Held inside the expanded branch, so collapsing the planet drops this state and
                // the present list starts closed on the next expand.
                var presentOpen by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.clickable { presentOpen = !presentOpen },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Есть в мире — ${present.size}",
                        color = Palette.textMuted,
                        style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                    Icon(
                        imageVector = if (presentOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Palette.textMuted,
                    )
                }
                if (presentOpen) {
                    // The heading and count for this list are drawn by the clickable row above, so
                    // no title is passed here.
                    SideRows(null, present) { s ->
                        "последний раз ${years(s.lastFrom, s.lastTo)} · снова ${s.next ?: "—"}"
                    }
                }
            }
        }
    }
}

// Optional label followed by one expandable row per side; nothing is shown for an empty list.
@Composable
private fun SideRows(
    label: String?,
    sides: List<OuterSide>,
    textFor: (OuterSide) -> String,
) {
    if (sides.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        if (label != null) {
            Text(
                text = label,
                color = Palette.textMuted,
                style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Rows have no keys, so if the list changes, a row's expanded state follows its position
        // rather than its side.
        sides.forEach { side -> SideRow(side, textFor(side)) }
    }
}

@Composable
private fun SideRow(side: OuterSide, text: String) {
    // Each row keeps its own open/closed state and starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 64.dp width keeps the text column aligned across rows. ▲ marks an exalted
            // side and ▽ any other.
            Text(
                text = "${side.gate}.${side.line} ${if (side.exalted) "▲" else "▽"}",
                modifier = Modifier.width(64.dp),
                color = Palette.text,
                style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
            // weight(1f) gives this text the width left after the label and icon. It is cut to one
            // line, and tapping the row shows SideText below.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = Palette.textMuted,
                maxLines = 1,
                style = centered.copy(fontSize = 12.sp),
            )
            // The icon and its description name the action a tap performs, not the current state.
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(16.dp),
                tint = Palette.textMuted,
            )
        }
        if (expanded) {
            SideText(side)
        }
    }
}

private fun years(from: Int?, to: Int?) = when {
    // A null start gives the fixed label whatever `to` is. Otherwise (1750, 1750) gives "1750" and
    // (1700, 1750) gives "1700–1750".
    from == null -> "раньше 1700"
    from == to   -> from.toString()
    else         -> "$from–$to"
}

@Composable
private fun SideText(side: OuterSide) {
    val prefix = "gate.${side.gate}.${side.line}"
    val ru = rememberSubject(prefix)
    // Chooses which fixing variant of the short and full texts is looked up under the same
    // gate.line prefix.
    val fixing = if (side.exalted) "exaltation" else "detriment"
    Column(
        modifier = Modifier.padding(start = 64.dp, top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Server title first, then the bundled line title, then a generic label
        val head = ru["$prefix part=title view=short"] ?: Content.line(side.gate, side.line)?.title
            ?: "Линия ${side.gate}.${side.line}"
        Text(head, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Each text is optional; a missing key skips its Text entirely.
        ru["$prefix fixing=$fixing view=short"]?.let {
            Text(it, color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
        }
        ru["$prefix fixing=$fixing view=full"]?.let {
            Text(it, color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

private const val XL = "▲"   // ▲ — exaltation
private const val XB = "▽"  // ▽ — detriment

// Collapsible block for one planet: header row, and when expanded its fixation counts and sections.
@Composable
private fun PlanetBlock(stats: PlanetStats, defaultExpanded: Boolean) {
    // The state is remembered once per block, so defaultExpanded only sets the first state. Later
    // changes to it do not reopen or close an already shown block.
    var expanded by remember { mutableStateOf(defaultExpanded) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Заголовок — всегда виден. Тап по всей полосе → разворот.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val png = PlanetIcons.painter(stats.planet)
            // The description is null because the planet name follows as text.
            if (png != null) Icon(png, null, modifier = Modifier.size(18.dp), tint = Palette.text)
            else Text(glyph(stats.planet), color = Palette.text, style = centered.copy(fontSize = 14.sp))
            Text(Names.of(stats.planet), modifier = Modifier.weight(1f).padding(start = 8.dp), color = Palette.text,
                style = centered.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(20.dp),
                tint = Palette.textMuted,
            )
        }
        HorizontalDivider(color = Palette.outline)
        // Тело — только если развёрнуто.
        if (expanded) {
            Column(modifier = Modifier.padding(top = 2.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Converted to Double so the ratios below divide as floating point. When total is
                // 0 they become 0.0/0.0 = NaN instead of throwing, and percent receives NaN.
                val n = stats.total.toDouble()
                val lines = PlanetStats.lines
                // For example, 12 fixations over 48 lines passes 0.25 to percent.
                Text("Фиксаций: ${stats.total} из $lines линий · ${percent(n / lines)}", color = Palette.text, style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 72 dp labels on both sides give the bar the same width and
                    // position in every block.
                    Text("$XL ${percent(stats.exaltations / n)}", modifier = Modifier.width(72.dp), color = Palette.text, style = centered.copy(fontSize = 12.sp))
                    SplitBar(stats.exaltations.toDouble(), stats.detriments.toDouble(), 1f, modifier = Modifier.weight(1f))
                    Text("$XB ${percent(stats.detriments / n)}", modifier = Modifier.width(72.dp), color = Palette.text, style = centered.copy(fontSize = 12.sp, textAlign = TextAlign.End))
                }
                FixingRows("Линии", stats.section("line"), stats.total) { "Линия $it" }
                // valueOf throws IllegalArgumentException unless every key in the section is
                // exactly the name of an enum constant, so the section keys must match those
                // names.
                FixingRows("Центры", stats.section("center"), stats.total) { Names.of(Center.valueOf(it)) }
                FixingRows("Контуры", stats.section("circuit"), stats.total) { Names.of(Circuit.valueOf(it)) }
                FixingRows("Четверти", stats.section("quarter"), stats.total) { Names.of(Quarter.valueOf(it)) }
            }
        }
    }
}

// Draws the fixing rows of the stats list, sorted by total, with a label, a percentage and a bar.
// Declared elsewhere in this file:
//   @Composable private fun SplitBar(first: Double, second: Double, fraction: Float, modifier: Modifier)
//   private fun percent(x: Double): String
@Composable
private fun FixingRows(
    title: String,
    rows: Map<String, Pair<Double, Double>>,
    total: Int,
    label: (String) -> String
) {
    // Largest total first; bars are scaled against that largest total.
    val sorted = rows.entries.sortedByDescending { it.value.first + it.value.second }
    // An empty map leaves max at 0.0.
    val max = sorted.firstOrNull()?.value?.let { it.first + it.second } ?: 0.0
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title,
            color = Palette.textMuted,
            style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        )
        for ((key, value) in sorted) {
            val rowTotal = value.first + value.second
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label takes the remaining width on one line, so the percentage and bar
                // widths stay fixed.
                Text(
                    label(key),
                    Modifier.weight(1f),
                    color = Palette.text,
                    maxLines = 1,
                    style = centered.copy(fontSize = 12.sp)
                )
                // Share of the overall total, not of max: a row summing 3.0 with total 12 passes
                // 0.25. A total of 0 passes 0.0 rather than dividing.
                Text(
                    percent(if (total == 0) 0.0 else rowTotal / total),
                    Modifier.width(56.dp),
                    color = Palette.text,
                    style = centered.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End
                    )
                )
                Box(Modifier.width(8.dp))
                // Fraction is relative to the largest row, so the top row fills the bar (1.0) and
                // a 3.0 row against a max of 6.0 gets 0.5. A zero max, from an empty map or
                // all-zero rows, yields 0f instead of dividing by zero.
                SplitBar(
                    value.first,
                    value.second,
                    if (max == 0.0) 0f else (rowTotal / max).toFloat(),
                    Modifier.width(110.dp)
                )
            }
        }
    }
}

@Composable
private fun SplitBar(
    filledFraction: Double,
    emptyFraction: Double,
    widthFraction: Float,
    modifier: Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val total = filledFraction + emptyFraction
        // With nothing to draw, the outer Box stays empty but still takes its size from the
        // modifier.
        if (total <= 0.0 || widthFraction <= 0f) return@Box
        // The weights are relative, so the two fractions need not sum to 1: filled 0.3 and empty
        // 0.1 split the row 3:1. widthFraction sets how much of the container the bar spans, e.g.
        // 0.5 for half.
        Row(
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .height(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Compose's weight rejects zero or negative values, so a segment with no share is left
            // out instead of being given weight 0.
            if (filledFraction > 0.0) {
                Box(
                    modifier = Modifier
                        .weight(filledFraction.toFloat())
                        .fillMaxSize()
                        .background(Palette.lines.copy(alpha = 0.8f)),
                )
            }
            if (emptyFraction > 0.0) {
                Box(
                    modifier = Modifier
                        .weight(emptyFraction.toFloat())
                        .fillMaxSize()
                        .background(Palette.textMuted.copy(alpha = 0.45f)),
                )
            }
        }
    }
}

/** Процент с округлением до целого. */
private fun percent(fraction: Double): String =
    String.format(Formats.ru, "%.0f %%", fraction * 100)

@Composable
private fun DropTitle(title: String, enabled: Boolean, expanded: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = centered.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            color = if (enabled) Palette.text else Palette.textMuted,
        )
        // The arrow needs no description because the title text beside it names the control.
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.textMuted,
        )
    }
}

@Composable
private fun YearContent(year: Int) {
    // The stats load once per year and reload only when the year changes, not on every
    // recomposition.
    val stats = remember(year) { GlobalStats.load(year) }
    // When a year has no stats, only the message is shown and the return skips the charts.
    if (stats == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Статистики за $year год нет", color = Palette.textMuted)
        }
        return
    }
    val colors = Palette.chartColors
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Shares measure time within the year, not people, so they differ from population shares.
        Text(
            "Доля времени года, а не доля людей: рождения по часам суток распределены неравномерно.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp
        )
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                "Вариаций карт: ${number(stats.distinct)}",
                color = Palette.text, fontSize = 13.sp, lineHeight = 17.sp
            )
            Text(
                "Линии, цвета, тоны и базы не считаются — только ворота.",
                color = Palette.textMuted, fontSize = 10.sp, lineHeight = 13.sp
            )
        }
        StatsDonut(
            "Типы", stats.section("types"), stats.charts, typeOrder(colors),
            remember { { it: HdType -> Names.of(it) } })
        StatsDonut(
            "Авторитеты", stats.section("authorities"), stats.charts, authorityOrder(colors),
            remember { { it: Authority -> Names.of(it) } })
        StatsDonut(
            "Определённость", stats.section("definitions"), stats.charts, definitionOrder(colors),
            remember { { it: DefinitionKind -> definitionName(it) } })
        // Center.valueOf throws IllegalArgumentException if a section key is not a Center constant
        // name, so keys must match the enum exactly.
        Section("Центры — доля времени, когда центр определён",
            stats.section("centers"), stats.charts, remember { { p: String -> Names.of(Center.valueOf(p)) } })
        // Channel key followed by its name when the content knows it, otherwise the bare key.
        Section("Каналы — доля времени, когда канал замкнут",
            stats.section("channels"), stats.charts,
            remember { { p: String -> Content.channel(p)?.let { "$p ${it.name}" } ?: p } })
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Переменные", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider(color = Palette.outline)
            val variables = stats.section("variables")
            // Missing variable codes count as zero, and a zero chart total yields 0 instead of NaN
            // from 0/0. For example, 250 of 1000 charts gives 0.25.
            val share = remember(stats, variables) {
                { code: String ->
                    if (stats.charts == 0L) 0f
                    else (variables[code] ?: 0L).toFloat() / stats.charts
                }
            }
            VariableShareGrid(share)
        }
    }
}

/**
 * Срез контента: тренды ПО ГОДАМ — как меняется состав данных во времени
 * (типы, определённость, центры, переменные).
 */
@Composable private fun SliceContent(range: IntRange) {
    // Cached per range, so stats are reloaded only when the range changes. Years whose stats fail
    // to load (null) are dropped, so every series below has exactly one value per entry of years.
    val byYear = remember(range) {
        // The filter keeps the order of STATS_YEARS, which becomes the order along the x axis.
        STATS_YEARS.filter { it in range }
            .mapNotNull { y -> GlobalStats.load(y)?.let { y to it } }
    }
    // Derived from the same byYear as every series' values, so the indexes of years and values
    // line up.
    val years = byYear.map { it.first }
    val colors = Palette.chartColors
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Text(
            "\u0414\u043e\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0433\u043e\u0434\u0430, \u0430 \u043d\u0435 \u0434\u043e\u043b\u044f \u043b\u044e\u0434\u0435\u0439.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        TrendBlock("\u0422\u0438\u043f\u044b", false) {
            SliceTypesTrend(years, colors,
            byYear)
        }
        TrendBlock("\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u043e\u0441\u0442\u044c", false) {
            LineTrend(
                years,
                sliceSeries(byYear, "definitions", definitionOrder(colors),
                { definitionShort(it) }),
            )
        }
        TrendBlock("\u0426\u0435\u043d\u0442\u0440\u044b \u2014 \u0434\u043e\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438, \u043a\u043e\u0433\u0434\u0430 \u0446\u0435\u043d\u0442\u0440 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d", true) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // One single-series chart per Center entry. Each reads colors[0], so the palette
                // must not be empty.
                Center.entries.forEach { c ->
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(Names.of(c), color = Palette.text, fontSize = 12.sp)
                        LineTrend(
                            years,
                            listOf(TrendSeries(
                                name = Names.of(c), color = colors[0],
                                values = byYear.map { it.second.sliceShare("centers", c.name) },
                            )),
                            height = 110.dp,
                        )
                    }
                }
            }
        }
        TrendBlock("\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0435", true) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                VARIABLE_CODES.forEach { code ->
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            buildAnnotatedString {
                                // Each code must contain a space. A code with no space throws
                                // here, and anything after a second space is dropped.
                                val (d, r) = code.split(" ")
                                withStyle(SpanStyle(color = Palette.design)) { append(d) }
                                append(" \u00b7 $r")
                            },
                            color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                        LineTrend(
                            years,
                            listOf(TrendSeries(
                                name = code, color = colors[0],
                                values = byYear.map { it.second.sliceShare("variables", code) },
                            )),
                            height = 110.dp,
                        )
                    }
                }
            }
        }
    }
}

// Share of all charts that fall under the given key of a section; 0 when there are no charts.
private fun GlobalStats.sliceShare(section: String, key: String): Float =
    if (charts == 0L) 0f else ((section(section)[key] ?: 0L).toFloat() / charts)

// One trend line per key, built from that key's share in every history entry.
internal fun <K : Enum<K>> sliceSeries(
    history: List<Pair<Int, GlobalStats>>,
    section: String,
    keys: List<Pair<K, Color>>,
    label: (K) -> String,
): List<TrendSeries> = keys.map { (k, color) ->
    TrendSeries(label(k), color, history.map { (_, stats) -> stats.sliceShare(section, k.name) })
}

@Composable
private fun TrendBlock(title: String, collapsible: Boolean = false, content: @Composable () -> Unit) {
    // Collapsible blocks start folded, and fixed ones start open. Since only collapsible rows get
    // a click handler, a fixed block can never be closed.
    var expanded by remember { mutableStateOf(!collapsible) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (collapsible) Modifier.clickable { expanded = !expanded } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the rest of the row, which pushes the arrow icon to the
            // end.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = centered.copy(fontWeight = FontWeight.Bold, fontSize = 13.sp),
                color = Palette.text,
            )
            if (collapsible) {
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    if (expanded) "Свернуть" else "Развернуть",
                    Modifier.size(20.dp),
                    tint = Palette.textMuted,
                )
            }
        }
        HorizontalDivider(color = Palette.outline)
        // While folded, the content is not composed at all, so its charts do no work until the
        // block is opened.
        if (expanded) content()
    }
}

@Composable
private fun <K : Enum<K>> StatsDonut(
    title: String,
    section: Map<String, Long>,
    total: Long,
    keys: List<Pair<K, Color>>,
    label: (K) -> String,
) {
    // Each slice is that key's count over the given total, so 50 of 200 gives 0.25. A key with no
    // entry counts as 0. A zero total gives every slice 0 instead of dividing by zero.
    Donut(
        title,
        keys.map { (k, color) ->
            DonutSlice(label(k), color, if (total == 0L) 0f else (section[k.name] ?: 0L).toFloat() / total)
        },
    )
}

// Collapsible section that lists labelled totals, sorted by size, with a share bar for each row.
@Composable
private fun Section(
    label: String,
    totals: Map<String, Long>,
    total: Long,
    nameOf: (String) -> String
) {
    val sorted = totals.entries.sortedByDescending { it.value }
    // The list is sorted descending, so the first entry is the maximum. An empty map gives 0.
    val maxTotal = sorted.firstOrNull()?.value ?: 0L
    // Each section starts collapsed. Its state is kept only while this call stays in the
    // composition.
    var expanded by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // Header row — toggles expansion
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = Palette.text,
                style = centered.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                tint = Palette.textMuted,
                modifier = Modifier.size(20.dp)
            )
        }
        HorizontalDivider(color = Palette.outline,
            modifier = Modifier.padding(bottom = 2.dp))

        if (expanded) {
            for ((key, value) in sorted) {
                // The share is taken against the total passed in, not the sum of this map. With
                // total 0, every row shows 0 instead of dividing by zero.
                val pct = if (total == 0L) 0.0 else value.toDouble() / total
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(nameOf(key),
                        color = Palette.text,
                        maxLines = 1,
                        style = centered.copy(fontSize = 12.sp),
                        modifier = Modifier.weight(1f))
                    // "%%" prints a literal percent sign. A pct of 0.125 shows as 12.50 with the
                    // decimal separator of Formats.ru.
                    Text(
                        text = "%.2f %%".format(Formats.ru, pct * 100),
                        color = Palette.text,
                        style = centered.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End
                        ),
                        modifier = Modifier.width(64.dp)
                    )
                    Box(Modifier.width(8.dp))
                    // Micro bar scaled to max
                    val w = 90.dp
                    Box(Modifier.width(w)) {
                        // The bar is scaled to the largest entry, not to total, so the top row
                        // always fills the full 90.dp. For values 300 and 150, the bars are 90.dp
                        // and 45.dp even if total is 1000. The zero check avoids dividing by zero.
                        val frac = if (maxTotal == 0L) 0f else value.toFloat() / maxTotal
                        // Zero-width bars are not drawn at all.
                        if (frac > 0f) Box(
                            Modifier
                                .fillMaxWidth(frac)
                                .height(8.dp)
                                .background(Palette.lines.copy(alpha = 0.55f))
                        )
                    }
                }
            }
        }
    }
}

/** Formats a count with the Russian locale's digit grouping. */
private fun number(n: Long) = String.format(Formats.ru, "%,d", n)

@Composable
private fun SlicePicker(range: IntRange, onApply: (IntRange) -> Unit) {
    // Both wheels take their start from range only on the first composition; a later range
    // argument does not reset them.
    var from by remember { mutableStateOf(range.first) }
    var to by remember { mutableStateOf(range.last) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.weight(1.0f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("с", color = Palette.textMuted, fontSize = 12.sp)
                YearWheel(STATS_YEARS, from, { from = it })
            }
            Column(
                modifier = Modifier.weight(1.0f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("по", color = Palette.textMuted, fontSize = 12.sp)
                YearWheel(STATS_YEARS, to, { to = it })
            }
        }
        // Dimmed while both wheels point at the same year
        Box(modifier = Modifier.padding(top = 8.dp).alpha(if (from != to) 1.0f else 0.4f)) {
            // The lambda reads from and to when tapped, so keying remember on onApply alone still
            // applies the current wheel values. A reversed pick is put in order: from 2020, to
            // 2015 gives 2015..2020. Dimming changes only alpha, so equal years still apply a
            // one-year range.
            Pill(
                "Показать",
                null,
                remember(onApply) { { onApply(minOf(from, to)..maxOf(from, to)) } }
            )
        }
    }
}

internal fun pickerValueA(state: MutableState<Int>): Int = state.value

internal fun setPickerValueA(state: MutableState<Int>, v: Int) { state.value = v }

internal fun pickerValueB(state: MutableState<Int>): Int = state.value

internal fun setPickerValueB(state: MutableState<Int>, v: Int) { state.value = v }

// Reports the picked slice as an ascending range, but only once both ends differ.
internal fun emitSliceRange(
    onRangeChange: (IntRange) -> Unit,
    hiState: MutableState<Int>,
    loState: MutableState<Int>,
) {
    if (pickerValueA(hiState) != pickerValueB(loState)) {
        // The pickers can be in either order, so min and max build an ascending range. For
        // example, hi 7 and lo 3 give 3..7.
        onRangeChange(IntRange(minOf(pickerValueA(hiState), pickerValueB(loState)), maxOf(pickerValueA(hiState), pickerValueB(loState))),
        )
    }
}

/**
 * Needs at least six colors. Index 4 is not used here, so a shared palette keeps each type's color
 * at a fixed index.
 */
fun typeOrder(c: List<Color>): List<Pair<HdType, Color>> =
    listOf(
        HdType.PROJECTOR to c[0],
        HdType.MANIFESTING_GENERATOR to c[1],
        HdType.GENERATOR to c[2],
        HdType.MANIFESTOR to c[3],
        HdType.REFLECTOR to c[5],
    )

/**
 * Needs at least seven colors, indices 0 to 6.
 */
fun authorityOrder(c: List<Color>): List<Pair<Authority, Color>> =
    listOf(
        Authority.EMOTIONAL to c[0],
        Authority.SACRAL to c[1],
        Authority.SPLENIC to c[2],
        Authority.EGO to c[3],
        Authority.SELF to c[4],
        Authority.MENTAL to c[5],
        Authority.LUNAR to c[6],
    )

/**
 * Needs at least six colors. NONE takes index 5 and index 4 is not used.
 */
fun definitionOrder(c: List<Color>): List<Pair<DefinitionKind, Color>> =
    listOf(
        DefinitionKind.SINGLE to c[0],
        DefinitionKind.SPLIT to c[1],
        DefinitionKind.TRIPLE to c[2],
        DefinitionKind.QUADRUPLE to c[3],
        DefinitionKind.NONE to c[5],
    )

/**
 * Only the first character is uppercased and the rest of the name is kept as is.
 */
fun definitionName(k: DefinitionKind): String =
    Names.of(k).replaceFirstChar { it.uppercase() }

// Drops the trailing " определённость" word to get a compact label.
fun definitionShort(k: DefinitionKind): String =
    definitionName(k).removeSuffix(" определённость")
