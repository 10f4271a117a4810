/*
 * Chooses and draws the page for one cell request. CellPage checks the request in a fixed order:
 * centre, then planet and side, nodes, Sun/Earth, and then, inside a scrolling column under
 * CellHeader, the link, story, weather, saved person and finally the body or mind form card of the
 * side. Most content views are drawn only when Account.unlocked is set; otherwise ForSubscribers
 * is shown with a label. NodesPage and StoryPage build new GateRequests, and StoryPage hands the
 * ones from quadrant taps to onOpen. cellTitle and nodesTitle give the titles that match these
 * pages.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.BodyCell
import hd.app.data.BodyForm
import hd.app.data.Engine
import hd.app.data.LitKind
import hd.app.data.MindCell
import hd.app.data.MindForm
import hd.app.data.PeopleResonance
import hd.app.data.PeopleTexts
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.data.StoryLine
import hd.app.data.StoryTexts
import hd.app.screens.TabPager
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

/**
 * A cell's page. A centre, node or Sun/Earth request gets its own page; otherwise the cell
 * header sits above the link, story, weather, person or form view of the cell. [onOpen] lets
 * the inner pages open further requests.
 */
@Composable
fun CellPage(request: GateRequest, onOpen: (GateRequest) -> Unit = {}) {
    val view = request.view
    val center = request.center
    // A centre request is handled before planet and side are read, so it works even when both are
    // null.
    if (center != null) {
        FalseSelfCenterPage(view, center)
        return
    }
    // Without a centre, a request that lacks a planet or a side draws nothing at all.
    val planet = request.planet ?: return
    val side = request.side ?: return
    // Nodes is checked before Sun/Earth, so a request with both flags set opens the nodes page.
    if (request.nodes) {
        NodesPage(request, onOpen)
        return
    }
    if (request.sunEarth) {
        SunEarthPage(request)
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CellHeader(planet, side, request.gate, request.line)
        // Every view below the header reads LocalFlatFolds as true.
        CompositionLocalProvider(LocalFlatFolds provides true) {
            val person = request.person
            // The lookup runs again only when the person id changes. An id with no stored match
            // leaves saved null, so the form card of the side is drawn instead.
            val saved = if (person == null) null else remember(person) {
                Storage.load().firstOrNull { it.id == person }
            }
            // The link and story branches return from the provider lambda, which skips the
            // weather, person and form views below.
            if (request.link) {
                LinkNodePage(request, onGate = onOpen)
                return@CompositionLocalProvider
            }
            if (request.story) {
                StoryPage(request, onOpen = onOpen)
                return@CompositionLocalProvider
            }
            // Weather applies only to the personality side. A design request with skyAt falls
            // through to the person or form view.
            if (request.skyAt != null && side == Side.PERSONALITY) {
                if (!Account.unlocked) ForSubscribers("Погода ума") else WeatherCell(view.chart, planet, request.skyAt)
                return@CompositionLocalProvider
            }
            when {
                // A saved person takes precedence over the form cards of either side.
                saved != null -> {
                    if (!Account.unlocked) {
                        ForSubscribers("Влияние окружения")
                    } else {
                        PersonCell(view.chart, saved, planet, side)
                    }
                }
                side == Side.DESIGN -> {
                    val form = remember(view.chart) { BodyForm.of(view.chart) }
                    // If no body cell has this planet, only the header is shown.
                    val cell = BodyCell.entries.firstOrNull { it.planet == planet }
                    if (cell != null) {
                        if (!Account.unlocked) ForSubscribers("Форма") else BodyCellCard(form.cell(cell), bordered = true)
                    }
                }
                else -> {
                    val form = remember(view.chart) { MindForm.of(view.chart) }
                    val cell = MindCell.entries.firstOrNull { it.planet == planet }
                    if (cell != null) {
                        if (!Account.unlocked) ForSubscribers("Личность") else MindCellCard(form.cell(cell), form, bordered = true)
                    }
                }
            }
        }
    }
}

/** The title of a plain cell page, or null for any other kind of request. */
fun cellTitle(request: GateRequest): String? {
    // This mirrors the checks in CellPage. skyAt is not checked, so a weather request still gets
    // the plain cell title.
    if (request.person != null || request.center != null || request.nodes ||
        request.sunEarth || request.link || request.story) return null
    val side = request.side ?: return null
    // Both Side values are covered, and either branch yields null when no cell has the planet.
    return when (side) {
        Side.DESIGN -> BodyCell.entries.firstOrNull { it.planet == request.planet }?.title
        Side.PERSONALITY -> MindCell.entries.firstOrNull { it.planet == request.planet }?.title
    }
}

/** The heading of a cell page: the planet mark, then the planet, the side and the gate with its line. */
@Composable
fun CellHeader(planet: Planet, side: Side, gate: Int, line: Int?) {
    Row(
        modifier = Modifier.padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlanetMark(planet, Palette.side(side), Modifier.size(18.dp))
        val side = if (side == Side.DESIGN) "дизайна" else "личности"
        // Without a line the title would end in a dot.
        val title = "${Names.of(planet)} $side · $gate.${line ?: ""}".trimEnd('.')
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp),
            color = Palette.textMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** The title of the nodes page for [side]. */
fun nodesTitle(side: Side): String = if (side == Side.DESIGN) "Узлы дизайна" else "Узлы личности"

/**
 * Shows the two nodes of one side as a two-tab pager. Design puts the North Node on the link tab,
 * and personality puts the South Node there; the other node takes the story tab. The pager opens
 * on tab 0 only when the requested planet is the link node, so any other planet opens tab 1.
 */
@Composable
private fun NodesPage(request: GateRequest, onOpen: (GateRequest) -> Unit) {
    val side = request.side ?: return
    val view = request.view
    val link = if (side == Side.DESIGN) Planet.NORTH_NODE else Planet.SOUTH_NODE
    val prime = if (link == Planet.NORTH_NODE) Planet.SOUTH_NODE else Planet.NORTH_NODE
    TabPager(
        listOf(linkTitle(side), "Сюжетная линия"),
        initialPage = if (request.planet == link) 0 else 1,
    ) { page ->
        val planet = if (page == 0) link else prime
        // first throws if the rows of this side lack the node planet.
        val planetRow = view.rows(side).first { it.planet == planet }
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            CellHeader(planet, side, planetRow.gate, planetRow.line)
            CompositionLocalProvider(LocalFlatFolds provides true) {
                // This builds a fresh request for the node shown. Its link and story flags follow
                // the page, so exactly one is set.
                val node = GateRequest(
                    view = view,
                    gate = planetRow.gate,
                    line = planetRow.line,
                    planet = planet,
                    side = side,
                    nodes = true,
                    link = page == 0,
                    story = page == 1,
                )
                if (page == 0) {
                    LinkNodePage(node, onGate = onOpen)
                } else {
                    StoryPage(node, onOpen = onOpen)
                }
            }
        }
    }
}

/** One cell as lit by a saved person's chart. */
@Composable
private fun PersonCell(chart: Chart, saved: SavedChart, planet: Planet, side: Side) {
    // The other person's chart is computed again only when saved.id changes. The resonance is
    // rebuilt only when either chart changes.
    val other = remember(saved.id) { Engine.chart(saved.moment.instant) }
    val resonance = remember(chart, other) { PeopleResonance.of(chart, other) }
    val muted = Palette.textMuted
    when (side) {
        Side.DESIGN -> {
            // If the planet has no body entry in the resonance, nothing is drawn under the header.
            val cell = resonance.body.firstOrNull { it.cell.planet == planet } ?: return
            Text(cell.cell.title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${saved.name} включает по цвету · ${cell.cell.row.title} · ${cell.cell.column.title}",
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                color = muted,
                fontSize = 13.sp,
            )
            Texted(PeopleTexts.body(cell))
        }
        Side.PERSONALITY -> {
            // Mind entries pair a cell with the way it is lit. COLOR gives the "по цвету" wording,
            // and any other kind gives the weaker "по линии" wording.
            val (cell, kind) = resonance.mind.firstOrNull { it.first.cell.planet == planet } ?: return
            Text(cell.cell.title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${saved.name} включает ${if (kind == LitKind.COLOR) "по цвету" else "по линии — слабее"}" +
                    " · ${cell.cell.row.title} · ${cell.cell.column.title}",
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                color = muted,
                fontSize = 13.sp,
            )
            Texted(PeopleTexts.mind(cell, kind))
        }
    }
}

/** Страница узла сюжета одной стороны: ворота узла и клетки сюжета этой стороны. */
@Composable
private fun StoryPage(request: GateRequest, onOpen: (GateRequest) -> Unit) {
    val side = request.side ?: return
    val view = request.view
    val story = remember(view.chart) { StoryLine.of(view.chart) }
    // The story is remembered before this check, so locked users still see ForSubscribers with the
    // integrity tab label.
    if (!Account.unlocked) {
        ForSubscribers(INTEGRITY_TAB)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Дизайн — узел среды (на чём строится жизнь), личность — узел взгляда.
        if (side == Side.DESIGN) {
            // On the design side, the deep ground text is used when written accepts it. Otherwise
            // the basic ground text is paired with the design line of the ground node.
            if (written(StoryTexts.groundDeep(story))) TextStory(StoryTexts.groundDeep(story))
            else TextStory(StoryTexts.ground(story), null to nodeLine(story.ground.line, Side.DESIGN))
        } else {
            // On the personality side, the deep view text is preferred in the same way, and
            // ViewColors is drawn inside WithQuestion.
            WithQuestion(if (written(StoryTexts.viewDeep(story))) StoryTexts.viewDeep(story) else StoryTexts.view(story)) {
                ViewColors(view.chart, story)
            }
        }
        // Tapping a quadrant cell opens that planet's gate and line on the same side with cell
        // set. first throws if the planet is missing from the rows.
        LitQuadrant(view, side, story.cells.getValue(side), Modifier.fillMaxWidth(0.62f), onCell = { planet ->
            val gate = view.rows(side).first { it.planet == planet }
            onOpen(GateRequest(view = view, gate = gate.gate, line = gate.line, planet = planet, side = side, cell = true))
        })
        // lit is a set, so each lit kind adds at most one text block, always in the order colour,
        // tone, line.
        val lit = story.cells.getValue(side).values.toSet()
        for (kind in listOf(LitKind.COLOR, LitKind.TONE, LitKind.LINE)) if (kind in lit) Texted(StoryTexts.cells(side, kind))
    }
}
