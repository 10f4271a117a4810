/*
 * Renders a scrollable, collapsible tree of slow-planet movements: each planet in
 * SlowPlanets.PLANETS expands into rounds, each round into gate visits, and each visit into dated
 * crossings. The top composable runs SlowPlanets.prepare on a background dispatcher and then flips
 * a ready flag shared by all planet sections. Until the flag flips, a planet's lookups return null
 * or an empty list and its header is not clickable, so the deeper levels cannot be opened before
 * the data exists. Each level draws its row through Header, which adds the click handling, chevron
 * and divider, and indents by multiples of STEP. A date-column width is measured once at the top
 * and passed down so that entry dates and fixing marks line up across all gate rows.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.chart.MarkSign
import hd.app.data.Crossing
import hd.app.data.FixedLine
import hd.app.data.GateFixings
import hd.app.data.GateVisit
import hd.app.data.Mark
import hd.app.data.Round
import hd.app.data.SlowPlanets
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.engine.Names
import hd.engine.Planet

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отступы строк: корень вровень с названием планеты, ветки — ступеньками ниже. */
private val STEP = 12.dp

/** Ширины выровнены колонками, чтобы строки друг под другом не сползали. */
private val GATE_WIDTH = 34.dp
/**
 * MOVE_GATE_WIDTH fixes the gate-number slot in crossing rows and ARROW the square each arrow slot
 * takes, so numbers and dates stay in one column whether an arrow is drawn or not.
 */
private val MOVE_GATE_WIDTH = 20.dp
private val ARROW = 12.dp
/**
 * DATE_SIZE is used both by the entry-date text in GateRow and by the measurement in dateWidth;
 * the two must agree or the column would clip dates or leave slack.
 */
private val DATE_SIZE = 13.sp
/**
 * DATE_GAP is added to the measured width in dateWidth and taken back out as end padding in
 * GateRow, so it ends up as the space between the date and the fixing marks.
 */
private val DATE_GAP = 10.dp

/**
 * Движения медленных планет: по каждой планете обороты, в оборотах ворота,
 * в воротах переходы с датами. Подготовку данных гоним на Dispatchers.Default.
 */
@Composable
fun SlowPlanetsScreen(instant: Instant = Instant.now()) {
    // Starts false each time the screen enters composition, and LaunchedEffect(Unit) then runs
    // prepare again.
    var ready by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // withContext suspends until prepare returns, so ready is set only after the work has
        // finished, back on the effect's own dispatcher.
        withContext(Dispatchers.Default) { SlowPlanets.prepare() }
        ready = true
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Sizes.screenPadding),
    ) {
        // Ширина колонки дат под самую широкую дату, чтобы фикс-метки стояли ровно под друг другом.
        val dateWidth = dateWidth()
        SlowPlanets.PLANETS.forEach { PlanetSection(it, instant, ready, dateWidth) }
    }
}

/**
 * One planet's collapsible block. All three lookups include ready in their keys, so they are
 * recomputed once prepare finishes. The header note shows the current gate even while the block is
 * collapsed, and the round equal to roundAt's result is passed down as current so that
 * RoundSection draws it bold.
 */
@Composable
private fun PlanetSection(planet: Planet, instant: Instant, ready: Boolean, dateWidth: Dp) {
    var expanded by remember { mutableStateOf(false) }
    // Пока данные не готовы, ничего не считаем.
    val current = remember(planet, instant, ready) {
        // A null here also hides the header note, because current?.let then yields null.
        if (ready) SlowPlanets.gateAt(planet, instant) else null
    }
    val rounds = remember(planet, ready) {
        if (ready) SlowPlanets.rounds(planet) else emptyList()
    }
    val currentRound = remember(planet, instant, ready) {
        if (ready) SlowPlanets.roundAt(planet, instant) else null
    }
    Column(Modifier.fillMaxWidth()) {
        // Корень: текущие ворота показываем всегда, даже когда ветку свернули.
        Header(
            expanded = expanded,
            onClick = if (ready) { { expanded = !expanded } } else null,
            indent = 0.dp,
            content = {
                Text(
                    Names.of(planet),
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            note = current?.let { "сейчас в $it воротах" },
        )
        // Expanding is only possible after ready, since the header's onClick is null until then.
        if (expanded) {
            if (rounds.isEmpty()) {
                Note("Таблицы движения нет в сборке.")
            } else {
                // Rounds are emitted without keys, so each child's expanded state follows its
                // position in the list.
                rounds.forEach { RoundSection(planet, it, it == currentRound, dateWidth) }
            }
        }
    }
}

/**
 * Label is the span of years of the round's start and end Instants in the device's zone, e.g. a
 * round from mid-2003 to early 2010 reads "2003 — 2010"; near New Year, the shown year can differ
 * between zones.
 */
@Composable
private fun RoundSection(planet: Planet, round: Round, current: Boolean, dateWidth: Dp) {
    var expanded by remember { mutableStateOf(false) }
    val zone = ZoneId.systemDefault()
    Column(Modifier.fillMaxWidth()) {
        Header(
            expanded = expanded,
            onClick = { expanded = !expanded },
            indent = STEP,
            content = {
                Text(
                    "${round.from.atZone(zone).year} — ${round.to.atZone(zone).year}",
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                )
            },
        )
        if (expanded) round.visits.forEach { GateRow(planet, it, dateWidth) }
    }
}

/**
 * A gate visit row shows gate number, entry date and fixing marks in fixed-width columns. It is
 * clickable only when the visit has moves, so a visit without crossings shows no chevron. fixings
 * is not gated on ready because a gate row only exists after its planet was expanded, which the
 * planet header allows only after ready.
 */
@Composable
private fun GateRow(planet: Planet, visit: GateVisit, dateWidth: Dp) {
    var expanded by remember { mutableStateOf(false) }
    val zone = ZoneId.systemDefault()
    // Keyed on planet and gate only, so recomposing the same row does not repeat the lookup.
    val fixings = remember(planet, visit.gate) {
        SlowPlanets.fixings(planet, visit.gate)
    }
    Column(Modifier.fillMaxWidth()) {
        Header(
            expanded = expanded,
            onClick = if (visit.moves.isEmpty()) null else ({ expanded = !expanded }),
            indent = STEP * 2,
            content = {
                Text(
                    visit.gate.toString(),
                    modifier = Modifier.width(GATE_WIDTH),
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Дата въезда в колонке общей ширины dateWidth, всегда в одну строку.
                Text(
                    visit.entered.atZone(zone).format(Formats.date),
                    Modifier.width(dateWidth).padding(end = DATE_GAP),
                    color = Palette.textMuted,
                    fontSize = DATE_SIZE,
                    softWrap = false,
                    maxLines = 1,
                )
                // Фикс-метки занимают остаток строки и переносятся сами, не сдвигая дату.
                FixingMarks(fixings, Modifier.weight(1f))
            },
        )
        // Each crossing receives this visit's gate so MoveRow can tell returns from departures.
        if (expanded) visit.moves.forEach { MoveRow(it, visit.gate) }
    }
}

/**
 * Фикс-метки ворот: группы экзальтации и детримента в ряд с переносом.
 * Без меток на их месте остаётся пустое место.
 */
@Composable
private fun FixingMarks(fixings: GateFixings, modifier: Modifier) {
    // The Spacer keeps the weighted modifier, so the header row divides its width the same way
    // with or without marks.
    if (fixings.isEmpty) {
        Spacer(modifier)
        return
    }
    // If both groups do not fit beside each other, FlowRow moves the second onto a new line, 2 dp
    // below.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FixingGroup(Mark.EXALTATION, fixings.exaltation)
        FixingGroup(Mark.DETRIMENT, fixings.detriment)
    }
}

/** Значок метки и перечисление линий через запятую. */
@Composable
private fun FixingGroup(mark: Mark, list: List<FixedLine>, modifier: Modifier = Modifier) {
    // An empty group emits nothing, so FlowRow puts no 10 dp gap in its place.
    if (list.isEmpty()) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        MarkSign(mark, Palette.text, Modifier)
        // joinToString uses each FixedLine's string form.
        Text(
            list.joinToString(", "),
            modifier = Modifier.padding(start = 3.dp),
            color = Palette.text,
            style = centered.copy(fontSize = 12.sp),
        )
    }
}

/** Один переход внутри ворот: направление, ворота назначения и с какой даты там живёт. */
@Composable
private fun MoveRow(crossing: Crossing, gate: Int) {
    val zone = ZoneId.systemDefault()
    // E.g. in the row for gate 41, a crossing with to = 41 is a return (forward false) and one
    // with to = 42 is a departure (forward true).
    val forward = crossing.to != gate
    // Общий стиль для номера ворот и даты перехода.
    val style = centered.copy(fontSize = 12.sp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = STEP * 3, top = 1.dp, bottom = 1.dp, end = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exactly one of the two arrow slots is drawn; the other stays an empty box of the same
        // size, so gate numbers and dates line up between return and departure rows.
        Arrow(visible = !forward, back = false) // возврат в эти ворота
        Text(
            crossing.to.toString(),
            modifier = Modifier.width(MOVE_GATE_WIDTH),
            color = Palette.textMuted,
            style = style.copy(textAlign = TextAlign.Center),
        )
        Arrow(forward, true) // уход в другие ворота
        // The crossing time is formatted in the device's zone, like the entry dates in GateRow.
        Text(
            crossing.time.atZone(zone).format(Formats.date),
            modifier = Modifier.padding(start = 8.dp),
            color = Palette.textMuted,
            style = style,
        )
    }
}

/** Иконка стрелки фикс-шириной: невидимая выравнивает направления переходов в одну колонку. */
@Composable
private fun Arrow(visible: Boolean, back: Boolean) {
    Box(Modifier.size(ARROW), contentAlignment = Alignment.Center) {
        if (visible) {
            // AutoMirrored-иконки сами зеркалятся в RTL.
            Icon(
                if (back) Icons.AutoMirrored.Filled.ArrowBack else Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = if (back) "назад" else "обратно",
                modifier = Modifier.size(ARROW),
                tint = Palette.textMuted,
            )
        }
    }
}

/** Ряд-заголовок: строка содержимого и под ней линия-разделитель с тем же отступом. */
@Composable
private fun Header(
    expanded: Boolean,
    onClick: (() -> Unit)?,
    indent: Dp,
    content: @Composable RowScope.() -> Unit,
    note: String? = null,
) {
    Column {
        // clickable comes before padding, so the touch target spans the whole row, indent
        // included.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(start = indent, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // content runs in RowScope, which lets GateRow give its fixing marks a weight.
            content()
            if (note != null) Text("  $note", color = Palette.textMuted, fontSize = 11.sp)
            // Pushes the chevron to the end; when content also has a weighted child, as in
            // GateRow, the leftover width is split between it and this Spacer 1 to 1.
            Spacer(Modifier.weight(1f))
            // With a null onClick the row is neither clickable nor shows a chevron; this is how
            // rows that cannot expand look.
            if (onClick != null) {
                Icon(
                    if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (expanded) "Свернуть" else "Развернуть",
                    modifier = Modifier.size(20.dp),
                    tint = Palette.textMuted,
                )
            }
        }
        // The divider takes the same indent, so dividers step inward with depth.
        HorizontalDivider(
            Modifier.padding(start = indent),
            color = Palette.outline,
        )
    }
}

/**
 * Muted, padded text, used for the message shown when a planet has no rounds.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 12.dp),
        color = Palette.textMuted,
        fontSize = 13.sp,
    )
}

/**
 * Ширина колонки дат: самая широкая из дат по всем двенадцати месяцам,
 * измеренная текущим шрифтом, плюс зазор.
 */
@Composable
private fun dateWidth(): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = LocalTextStyle.current.copy(fontSize = DATE_SIZE)
    // Recomputed only when the measurer, density or style changes; a font-scale change comes
    // through density.
    return remember(measurer, density, style) {
        var widest = 0
        for (month in 1..12) {
            // Year and day stay fixed, so only the month changes between the twelve strings; the
            // formatter is the same one GateRow uses.
            val date = LocalDate.of(2056, month, 26).format(Formats.date)
            val width = measurer.measure(date, style).size.width
            if (width > widest) widest = width
        }
        // E.g. widest = 150 px at density 2.0 gives 75 dp, plus 10 dp = 85 dp; GateRow pads 10 dp
        // at the end, leaving 75 dp for the text.
        with(density) { widest.toDp() } + DATE_GAP
    }
}
