/*
 * Renders the nodes tab of a chart screen in Compose: a story part built from StoryLine, a link
 * part built from Integrity, and a tappable scheme of the four node activations. IntegrityTab
 * computes Integrity and StoryLine once per chart and finds which closing gates the current sky's
 * personality planets touch. It also loads life-phase ages, first roughly and then exactly in the
 * background. Taps on node cells and lit cells in Layout and LinkNodePage become GateRequest
 * values passed to onGate. Text blocks are chosen by TextKey: written checks that the text exists,
 * and deepOr falls back from the deep key to the plain one.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Affinity
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.data.FalseSelf
import hd.app.data.Integrity
import hd.app.data.LifePhases
import hd.app.data.LinkBody
import hd.app.data.LinkGate
import hd.app.data.LinkTexts
import hd.app.data.LitKind
import hd.app.data.NodePhase
import hd.app.data.PLACE_NAMES
import hd.app.data.StoryFilterTexts
import hd.app.data.StoryLine
import hd.app.data.StoryPhase
import hd.app.data.StoryTexts
import hd.app.data.TextKey
import hd.app.data.VIEW_NAMES
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

import java.time.Instant

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Used both as the tab title and as the argument to ForSubscribers, so the locked stub in the tab
 * and on LinkNodePage names the same tab.
 */
const val INTEGRITY_TAB = "Узлы"

/** Вкладка «Узлы»: сюжет и связь по узлам карты. Без подписки видно только вступление. */
@Composable
fun IntegrityTab(
    view: ChartView,
    unlocked: Boolean = Account.unlocked,
    onGate: ((GateRequest) -> Unit)? = null,
    instant: Instant? = null,
) {
    val chart = view.chart
    // Keyed on chart, so Integrity and StoryLine are rebuilt only when a different chart instance
    // arrives, not on every recomposition.
    val integrity = remember(chart) { Integrity.of(chart) }
    val story = remember(chart) { StoryLine.of(chart) }

    // Какие замыкающие ворота задеты сейчас: на них стоит личностная планета текущего неба.
    val now = remember(instant, integrity) {
        // Turned into a set because the filter below tests membership once per activation.
        val closing = integrity.closing.toSet()
        // With no instant given, the current time is read once when the block runs; the keys
        // (null, integrity) do not change as time passes, so the list stays fixed until integrity
        // changes.
        val at = instant ?: Instant.now()
        // Each entry reads as planet name, dash, gate; for example, a personality planet in
        // closing gate 10 yields "<name> — 10-е". With no matching activation the list is empty.
        Engine.chart(at).activations
            .filter { it.side == Side.PERSONALITY && it.gate in closing }
            .map { "${Names.of(it.planet)} — ${it.gate}-е" }
    }

    // Возрасты сюжета и поворота к взгляду. Приближение считается сразу, точное — по эфемеридам
    // в фоне; пока его нет, показываем приближение, а как подоспеет, обновится само.
    val life = produceState(initialValue = LifePhases.rough(chart), chart) {
        // The producer restarts when chart changes, but the held value survives from the previous
        // chart, so it is reset to the rough value first; otherwise the old chart's exact ages
        // would show until the new exact ones arrive.
        value = LifePhases.rough(chart)
        // A null exact result leaves the rough value in place.
        LifePhases.exact(chart)?.let { value = it }
    }
    // Same rough-then-exact pattern for the age of the turn toward the view.
    val views = produceState(initialValue = NodePhase.rough(chart), chart) {
        value = NodePhase.rough(chart)
        NodePhase.exact(chart)?.let { value = it }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "На узлах держатся две линии вашей жизни. Сюжет — где вы живёте и что видите: " +
                "на какой сцене оказываетесь и что замечаете первым. Связь — что соединяет тело и ум в " +
                "одного человека. Раскрывается это, когда вы живёте по своей стратегии и авторитету; " +
                "главное время сюжета — примерно с тридцати до пятидесяти лет.",
            fontSize = 13.sp, color = Palette.text, lineHeight = 18.sp,
        )
        // Locked users see only the intro and the stub. The remember and produceState calls above
        // still run, including the current-sky chart and the exact phase loads.
        if (!unlocked) {
            ForSubscribers(INTEGRITY_TAB)
            return@Column
        }
        Section("Ваша сцена", "link", true) {
            TextStory(
                StoryTexts.scene(story),
                "В каком темпе живёт тело" to StoryTexts.body(story),
                "Как вы пользуетесь увиденным" to StoryTexts.sight(story),
            )
        }
        Section("На чём строится ваша жизнь", "link", true) {
            Note("Ворота ${gateName(story.ground.gate)} · ${story.ground.line}-я линия")
            // When the deep ground text exists, it replaces both the plain text and the design
            // node-line text; otherwise the plain text is shown with an untitled node-line part
            // for the ground line.
            if (written(StoryTexts.groundDeep(story))) TextStory(StoryTexts.groundDeep(story))
            else TextStory(StoryTexts.ground(story), null to nodeLine(story.ground.line, Side.DESIGN))
        }
        Section("Что ищет ваш взгляд", "link", true) {
            Note("Ворота ${gateName(story.view.gate)} · ${story.view.line}-я линия")
            // Either the deep or the plain view text forms the question, and ViewColors is shown
            // inside it.
            WithQuestion(if (written(StoryTexts.viewDeep(story))) StoryTexts.viewDeep(story) else StoryTexts.view(story)) {
                ViewColors(chart, story)
            }
        }
        // The section is hidden while either phase value is null, and appears once both are
        // present.
        life.value?.let { l ->
            views.value?.let { v ->
                Section("Ваша пора", "link", true) {
                    // toInt truncates, so a roof age of 29.8 shows as 29.
                    Note("Сюжет — примерно с ${l.roofAge.toInt()} до ${l.descentAge.toInt()} лет, " +
                        "поворот к взгляду — около ${v.turnAge.toInt()}")
                    // The current age is placed against the roof, turn and descent ages to pick
                    // one phase text.
                    Texted(StoryTexts.time(StoryPhase.of(l.age, l.roofAge, v.turnAge, l.descentAge)))
                }
            }
        }

        // Each side of the link shows its deep text when written, else the gate text; LinkBody is
        // computed for both sides.
        Section("Что держит вас целым", "link", true) {
            TextStory(
                LinkTexts.intro,
                "Со стороны тела · ${gateName(integrity.body.gate)}" to deepOr(LinkTexts.deep(integrity.body), LinkTexts.gate(integrity.body.gate)),
                "Со стороны ума · ${gateName(integrity.mind.gate)}" to deepOr(LinkTexts.deep(integrity.mind), LinkTexts.gate(integrity.mind.gate)),
                "Как держится связь" to LinkTexts.stand(integrity.stand),
                "Как ум слышит тело" to LinkTexts.body(LinkBody.of(chart, Side.DESIGN)),
                "Как ум узнаёт тело" to LinkTexts.body(LinkBody.of(chart, Side.PERSONALITY)),
            )
        }

        // Раздел о замыкании — только если замыкающие ворота есть.
        if (integrity.closing.isNotEmpty()) Section("Кто и что вас замыкает", "link", true) { IntegrityLinkContent(integrity, now).Content() }

        // Shown only when the compass text exists, since there is no plain fallback.
        if (written(LinkTexts.compass(story))) {
            Section("Если вы сбились", "link", true) {
                TextStory(LinkTexts.compass(story))
            }
        }
        Section("Как это устроено", "link", true) { Layout(view, integrity, story, onGate) }
    }
}

/** Есть ли для ключа текст на сервере. */
@Composable
fun written(key: TextKey): Boolean =
    rememberSubject(key.subject)[key.key] != null

/** Возьмёт глубокую запись, если она написана, иначе обычную. */
@Composable
fun deepOr(deep: TextKey, old: TextKey): TextKey = if (written(deep)) deep else old

/**
 * Builds a key in the "profile.nodes" subject, such as "line=3 side=design"; every side other than
 * DESIGN maps to "personality".
 */
internal fun nodeLine(line: Int, side: Side): TextKey =
    TextKey("profile.nodes", "line=$line side=${if (side == Side.DESIGN) "design" else "personality"}")

/** Что окрашивает взгляд: открытые центры видения, центр ворот взгляда, Солнце и Земля личности
 *  в таких центрах. */
@Composable
internal fun ViewColors(chart: Chart, line: StoryLine) {
    // Only open centers whose affinity is SEEING count as coloring the view.
    val open = remember(chart) { FalseSelf.of(chart) }.open
        .filter { it.affinity == Affinity.SEEING }
    // The order of picks is fixed: the clear text only when no such center is open, then one text
    // per open seeing center, then the node text, then the sun text.
    val picks = buildList {
        if (open.isEmpty()) add(StoryFilterTexts.clear)
        for (c in open) add(StoryFilterTexts.center(c.center))
        // GATE_CENTER is indexed by gate minus one, so gates are 1-based: gate 1 reads index 0.
        // The node text is added when the view gate's center is undefined.
        if (chart.definition.undefinedCenters.contains(GATE_CENTER[line.view.gate - 1])) add(StoryFilterTexts.node)
        val seeing = open.map { it.center }.toSet()
        // When no seeing center is open, the set is empty and this is false, so the sun text never
        // appears without an open seeing center.
        val fires = chart.activations.filter {
            it.side == Side.PERSONALITY && (it.planet == Planet.SUN || it.planet == Planet.EARTH)
        }.any { GATE_CENTER[it.gate - 1] in seeing }
        if (fires) add(StoryFilterTexts.sun)
    }
    // picks always holds at least one entry, because either the clear text or a center text is
    // added; only the first part gets the heading.
    for ((n, v) in picks.withIndex())
        TextPart(if (n == 0) "Что окрашивает ваш взгляд" else null, v)
}

/** «Как это устроено»: схема узлов, факты по связи и сюжету, клетки сюжета. */
@Composable
internal fun Layout(
    view: ChartView,
    integrity: Integrity,
    line: StoryLine,
    onGate: ((GateRequest) -> Unit)?,
) {
    // Нажатие на узел схемы: запрос ворот этой планеты; узел связи и узел сюжета помечаются по-разному.
    val onPlanet: (Planet, Side) -> Unit = { planet, side ->
        val gate = view.rows(side).first { it.planet == planet }
        val connecting = planet == connectingNode(side)
        onGate?.invoke(
            GateRequest(
                view = view, gate = gate.gate, line = gate.line, planet = planet, side = side,
                cell = true, link = connecting, story = !connecting,
            )
        )
    }

    // Layout emits its children straight into the caller's Section, which supplies the outer
    // column.
    Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))

    LinkScheme(view, onPlanet)
    Note("Залиты узлы связи: от Южного узла личности к Северному узлу дизайна идёт связь, ею ум и тело держатся вместе. В рамке — основные узлы: от Южного узла дизайна к Северному узлу личности идёт сюжет. Нажмите на узел — откроется его страница.")

    // Body and mind link gates each get one fact. substringAfter drops gateWords up to its first "
    // · ", or keeps the whole string if the separator is missing. An axis "a-b" is shown as "a —
    // b".
    listOf(
        integrity.body to "Связь тела — Северный узел дизайна",
        integrity.mind to "Связь ума — Южный узел личности",
    ).forEach { (g, label) ->
        Fact(label, "${gateName(g.gate)} · ${gateWords(g.gate, g.position.line, g.center, g.state).substringAfter(" · ")} · ось ${g.axis.replace("-", " — ")}")
    }
    Fact("Как стоят ворота связи", integrity.stand.title)
    // The partners fact is omitted when there are none.
    if (integrity.partners.isNotEmpty())
        Fact("Вторые концы каналов ваших ворот", integrity.partners.joinToString { gateName(it) })
    // The title follows the size of the first set. At most BRIDGES_SHOWN sets are listed, one per
    // line with gates joined by " + ", and a tail counts the rest: 11 sets show 8 and "и ещё 3".
    if (integrity.bridges.isNotEmpty()) {
        val shown = integrity.bridges.take(BRIDGES_SHOWN)
        Fact(
            bridgesTitle(integrity.bridges.first().size),
            shown.joinToString("\n") { it.joinToString(" + ") { g -> gateName(g) } } +
                if (integrity.bridges.size > shown.size) "\nи ещё ${integrity.bridges.size - shown.size}" else "",
        )
    }

    // Gate and line are written as gate.line, for example 41.3.
    Fact("Сюжет — Южный узел дизайна · Северный узел личности", "${line.ground.gate}.${line.ground.line} · ${line.view.gate}.${line.view.line}")
    // getValue throws NoSuchElementException if a color has no entry in PLACE_NAMES or VIEW_NAMES.
    Fact("Цвет среды · цвет взгляда", "${line.placeColor} · ${PLACE_NAMES.getValue(line.placeColor)} · ${line.viewColor} · ${VIEW_NAMES.getValue(line.viewColor)}")
    Fact("Тело в целом · взгляд в целом", "${if (line.bodyLeft) "активно" else "в покое"} · ${if (line.viewLeft) "в фокусе" else "по краям"}")

    Text("Клетки сюжета", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Design is on the left and personality on the right. Cell taps send a request with cell
        // set but no link or story flag, unlike taps on the node scheme.
        listOf(Side.DESIGN, Side.PERSONALITY).forEach { side ->
            LitQuadrant(view, side, line.cells.getValue(side), Modifier.weight(1f), onCell = { planet ->
                val gate = view.rows(side).first { it.planet == planet }
                onGate?.invoke(GateRequest(view = view, gate = gate.gate, line = gate.line, planet = planet, side = side, cell = true))
            })
        }
    }
    Note("Слева — связь клеток тела с узлом среды, справа — клеток ума с узлом взгляда. Заливка — по цвету, заливка гуще — по цвету и тону, рамка — по линии.")
    // Cell texts appear design side first, then personality, and within a side in the order COLOR,
    // TONE, LINE, only for kinds present among the lit cells.
    listOf(Side.DESIGN, Side.PERSONALITY).forEach { side ->
        val lit = line.cells.getValue(side).values.toSet()
        for (kind in listOf(LitKind.COLOR, LitKind.TONE, LitKind.LINE)) {
            if (kind in lit) Texted(StoryTexts.cells(side, kind))
        }
    }
}

/** Сколько наборов ворот показывать в пути между воротами. */
private const val BRIDGES_SHOWN = 8

/** Заголовок пути между воротами по числу ворот в наборе. */
fun bridgesTitle(size: Int): String =
    when (size) {
        // Set sizes 1 to 3 get their own wording; any other size, including 0, gets the generic
        // title.
        1 -> "Путь между воротами — хватит любых из этих ворот"
        2 -> "Путь между воротами — хватит любой пары"
        3 -> "Путь между воротами — хватит любой тройки"
        else -> "Путь между воротами — хватит любого набора"
    }

/** Узел связи стороны: у дизайна — северный, у личности — южный. */
private fun connectingNode(side: Side) =
    if (side == Side.DESIGN) Planet.NORTH_NODE else Planet.SOUTH_NODE

/** Заголовок страницы узла связи для стороны. */
fun linkTitle(side: Side) =
    if (side == Side.DESIGN) "Узел связи тела" else "Узел связи ума"

/** Ширина колонки узлов и подписи стороны над ней. */
private val NODE_WIDTH = 104.dp

/** Зазор между двумя узлами одной стороны — по нему же строятся стрелки. */
private val NODE_GAP = 8.dp

/** Схема узлов: колонка дизайна, встречные стрелки, колонка личности; над колонками — подписи сторон. */
@Composable
private fun LinkScheme(view: ChartView, onPlanet: (Planet, Side) -> Unit) {
    // North is above south in both columns; SchemeArrows depends on this when placing arrow ends
    // at the top and bottom cell centers.
    val pillars = listOf(Planet.NORTH_NODE, Planet.SOUTH_NODE)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Подписи сторон — над своими колонками.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Labels have the same NODE_WIDTH as the columns, and the weighted spacer pushes the
            // personality label to the right edge, so each label sits over its column.
            SideLabel(Side.DESIGN)
            Spacer(Modifier.weight(1f))
            SideLabel(Side.PERSONALITY)
        }
        // IntrinsicSize.Min gives the row the height of its tallest child, so the arrows canvas
        // filling max height matches the columns.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.width(NODE_WIDTH), verticalArrangement = Arrangement.spacedBy(NODE_GAP)) {
                pillars.forEach { NodeCell(view, it, Side.DESIGN, onPlanet) }
            }
            SchemeArrows(Modifier.weight(1f).fillMaxHeight())
            Column(Modifier.width(NODE_WIDTH), verticalArrangement = Arrangement.spacedBy(NODE_GAP)) {
                pillars.forEach { NodeCell(view, it, Side.PERSONALITY, onPlanet) }
            }
        }
    }
}

/** Подпись стороны её цветом. */
@Composable
private fun SideLabel(side: Side) =
    Text(
        text = if (side == Side.DESIGN) "Дизайн · тело" else "Личность · ум",
        modifier = Modifier.width(NODE_WIDTH),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Palette.side(side),
        textAlign = TextAlign.Center,
    )

/** Ячейка узла: глиф планеты с воротами, цветом и тоном, имя планеты и роль узла. Узел связи
 *  подкрашен цветом стороны и обведён плотнее. */
@Composable
private fun NodeCell(
    view: ChartView,
    planet: Planet,
    side: Side,
    onPlanet: (Planet, Side) -> Unit,
) {
    // first throws NoSuchElementException if the view has no row for this planet on this side.
    val gate = view.rows(side).first { it.planet == planet }
    val position = view.position(planet, side)
    val connecting = planet == connectingNode(side)
    val sideColor = Palette.side(side)
    val shape = RoundedCornerShape(6.dp)
    // The connecting node gets an 18% side-color fill and a fully opaque border; the story node
    // stays transparent with a 55% border. Clipping before clickable keeps the press ripple inside
    // the rounded shape.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            // Нажатие — на всю ячейку.
            .clickable { onPlanet(planet, side) }
            .background(if (connecting) sideColor.copy(alpha = 0.18f) else Color.Transparent)
            .border(1.5.dp, sideColor.copy(alpha = if (connecting) 1f else 0.55f), shape)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PlanetGlyph(gate, Palette.sideIcon(side), Modifier)
                // Color and tone are passed to figures with nulls dropped, so a missing tone
                // simply shortens the list.
                Text(figures(gate, listOfNotNull(position.color, position.tone)), fontSize = 13.sp, softWrap = false, maxLines = 1)
            }
            Text(Names.of(planet), fontSize = 11.sp, color = Palette.textMuted, softWrap = false, maxLines = 1)
            Text(
                text = if (connecting) "связь" else "сюжет",
                fontSize = 11.sp, fontWeight = FontWeight.Medium, color = sideColor, maxLines = 1,
            )
        }
    }
}

/** Две встречные стрелки между колонками узлов: каждая идёт от нижнего узла одной стороны к
 *  верхнему узлу другой, с переходом от цвета одной стороны к цвету другой.
 *
 *  Высота ячеек заранее неизвестна, поэтому центры узлов считаются от высоты холста и зазора
 *  [NODE_GAP]. */
@Composable
private fun SchemeArrows(modifier: Modifier) {
    val dColor = Palette.side(Side.DESIGN)
    val pColor = Palette.side(Side.PERSONALITY)
    Canvas(modifier) {
        // Центры верхнего и нижнего узлов колонки.
        val half = (size.height - NODE_GAP.toPx()) / 2f
        // Both cells are treated as equal halves of the height minus the gap. With a height of 120
        // px and a gap of 8 px, half is 56, top is 28 and bottom is 56 + 8 + 28 = 92.
        val top = half / 2f
        val bottom = half + NODE_GAP.toPx() + half / 2f
        // Концы стрелок — с отступом от краёв холста.
        val inset = 4.dp.toPx()
        val right = size.width - inset
        val left = inset
        // From the personality bottom cell, south, to the design top cell, north, shading from
        // personality color to design color; this is the link path described in the note under the
        // scheme.
        arrow(Offset(right, bottom), Offset(left, top), pColor, dColor)
        // From the design bottom cell, south, to the personality top cell, north, shading the
        // other way; this is the story path.
        arrow(Offset(left, bottom), Offset(right, top), dColor, pColor)
    }
}

/** Стрелка с переходом цвета от начала к концу и наконечником той же толщины. */
private fun DrawScope.arrow(start: Offset, end: Offset, from: Color, to: Color) {
    val stroke = 2.dp.toPx()
    drawLine(
        brush = Brush.linearGradient(listOf(from, to), start = start, end = end),
        start = start, end = end, strokeWidth = stroke, cap = StrokeCap.Round,
    )
    // The angle points from the end back toward the start, so the two wings, 0.45 rad on either
    // side and 9 dp long, open back along the line and form the head at the end point.
    val angle = atan2(start.y - end.y, start.x - end.x)
    val head = 9.dp.toPx()
    drawPath(
        path = Path().apply {
            moveTo(end.x + cos(angle - 0.45f) * head, end.y + sin(angle - 0.45f) * head)
            lineTo(end.x, end.y)
            lineTo(end.x + cos(angle + 0.45f) * head, end.y + sin(angle + 0.45f) * head)
        },
        color = to, style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/** Страница узла связи одной стороны: ворота узла и как ум связан с телом. */
@Composable
fun LinkNodePage(
    request: GateRequest,
    unlocked: Boolean = Account.unlocked,
    onGate: (GateRequest) -> Unit = {},
) {
    // Without a side the page renders nothing.
    val side = request.side ?: return
    val view = request.view
    val chart = view.chart
    // Integrity is remembered per chart before the lock check, so it is computed even for locked
    // users.
    val li = remember(chart) { Integrity.of(view.chart) }
    if (!unlocked) {
        ForSubscribers(INTEGRITY_TAB)
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The design side shows the body link gate; any other side shows the mind link gate.
        Half(if (side == Side.DESIGN) li.body else li.mind)
        BodyLink(view, side, onGate)
    }
}

/** Раскрывающийся блок: клетки, связанные с узлом, и текст о связи ума с телом. */
@Composable
private fun BodyLink(view: ChartView, side: Side, onCell: (GateRequest) -> Unit) {
    val chart = view.chart
    // LinkBody is remembered per chart and side. Its quadrant can name a side other than the
    // page's side, and all cell lookups below use that quadrant.
    val b = remember(chart, side) { LinkBody.of(view.chart, side) }
    Fold(
        if (side == Side.DESIGN) "Как ум относится к телу" else "Что ум узнаёт в теле",
        "link-body $side",
        15,
        true,
    ) {
        // Tapped cells are resolved against b.quadrant's rows, and the request carries b.quadrant
        // as its side.
        LitQuadrant(
            view = view, side = b.quadrant, lit = b.cells, modifier = Modifier.fillMaxWidth(0.62f),
            onCell = { planet ->
                val gate = view.rows(b.quadrant).first { it.planet == planet }
                onCell(
                    GateRequest(
                        view = view, gate = gate.gate, line = gate.line, planet = planet,
                        side = b.quadrant, cell = true,
                    )
                )
            },
        )
        Text("Заливка — связь по цвету, рамка — по линии узла связи, густая заливка — и то и другое.",
            fontSize = 12.sp, color = Palette.textMuted, lineHeight = 16.sp)
        Texted(LinkTexts.body(b))
    }
}

/** Ворота узла связи: имя, смысл, ось узлов, тексты о воротах и стороне, где стоят ворота,
 *  вторые концы каналов. */
@Composable
private fun Half(g: LinkGate) {
    Column(verticalArrangement = Arrangement.Top) {
        Text("Ворота ${gateName(g.gate)}",
            color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The same substringAfter trimming as in Layout removes the lead part of gateWords before
        // the first " · ".
        Text(gateWords(g.gate, g.position.line, g.center, g.state).substringAfter(" · "), fontSize = 13.sp, color = Palette.textMuted, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
    }
    Fact("Ось узлов ${if (g.side == Side.DESIGN) "тела" else "ума"} — полярность", "${g.axis.replace("-", " — ")} · ворота ${g.gate}-е")
    // The short axis text is looked up in subject "axis.<axis>" under key "<subject> view=short",
    // and the markup is shown only when that entry exists.
    val axis = "axis.${g.axis}"
    rememberSubject(axis)["$axis view=short"]?.let { Markup(it) }
    Texted(LinkTexts.gate(g.gate))
    Texted(LinkTexts.side(g.side))
    Fold("Где стоят ворота", "link-state ${g.side}", 14, false) {
        Texted(LinkTexts.state(g.state))
    }
    // Partners found in the chart get the suffix " (есть у вас)"; with no partners the fact value
    // is an empty string.
    Fact("Вторые концы каналов", g.partners.joinToString { gateName(it) + (if (it in g.partnersInChart) " (есть у вас)" else "") })
}
