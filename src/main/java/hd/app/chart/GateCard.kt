/*
 * Renders the detail screens for one gate of a chart with Compose. GatePage splits the content
 * into tabs through TabPager, and GatePageAll stacks the same blocks in one column. Texts are read
 * from rememberSubject maps under keys such as "gate.N.L view=short". When those are absent,
 * Content supplies fallback titles and phrases. A missing text shows a placeholder chosen from
 * Server, TextStore and Account state. PlanetTexts builds the planet-in-gate tab from the gate's
 * center state, line, side and chart type. GateTypeBlock shows the type text on a single
 * activation, picked by gateTypeHome, and the others link to it through onOpen.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.LifePhases
import hd.app.data.Mandala
import hd.app.data.Server
import hd.app.data.TextStore
import hd.app.screens.TabPager
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Activation
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.GATE_HEXAGRAM
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side
import hd.engine.fixingOf

/**
 * Alpha applied to a fixing block that LineBlock marks as faded.
 */
private const val FADED = 0.4f
const val GATE_TYPE_TITLE = "Как вы приходите к этому качеству"
/**
 * Lowers the chevron so it lines up with the label text in Toggle.
 */
private val CHEVRON_SHIFT = 1.5.dp
/**
 * Hexagram size: 30dp wide and 6 bars × 3dp + 5 gaps × 2.5dp = 30.5dp tall.
 */
private val HEX_WIDTH = 30.dp
private val HEX_BAR = 3.dp
private val HEX_GAP = 2.5.dp
fun gateTitle(gate: Int) = "Ворота $gate"
/**
 * Planet names in the form used after "в". Callers read it with getValue, so a planet missing from
 * the map throws NoSuchElementException.
 */
val PLANET_IN = mapOf(
    Planet.SUN to "Солнце",
    Planet.EARTH to "Земле",
    Planet.MOON to "Луне",
    Planet.NORTH_NODE to "Северном узле",
    Planet.SOUTH_NODE to "Южном узле",
    Planet.MERCURY to "Меркурии",
    Planet.VENUS to "Венере",
    Planet.MARS to "Марсе",
    Planet.JUPITER to "Юпитере",
    Planet.SATURN to "Сатурне",
    Planet.URANUS to "Уране",
    Planet.NEPTUNE to "Нептуне",
    Planet.PLUTO to "Плутоне",
    Planet.CHIRON to "Хироне",
)

/**
 * Tab 0 is always the gate. Next comes either the planet tab or, for a wheel request without a
 * planet, the amino tab. The planet-in-gate tab, when present, is last.
 */
@Composable
fun GatePage(request: GateRequest, onOpen: ((GateRequest) -> Unit)? = null) {
    val chart = request.view
    val gate = request.gate
    val gatePlacements = chart.chart.activations.filter { it.gate == gate }
    val lines = (listOfNotNull(request.line?.takeIf { l -> gatePlacements.any { it.line == l } }) + gatePlacements.map { it.line }).distinct()
    val planet = request.planet
    var showAllLines by remember { mutableStateOf(false) }
    // With no placements in this gate, all six lines are listed and the toggle below is not shown.
    val listedLines = if (showAllLines || lines.isEmpty()) (1..6).toList() else lines
    // The planet-in-gate tab needs a planet with a gate layer, an unlocked account, no cycle and a
    // request that is not for the sky.
    val within = planet?.takeIf { it.hasGateLayer && Account.unlocked && request.cycle == null && !request.sky }
        ?.let { "Ворота $gate в ${PLANET_IN.getValue(it)}" }
    // The amino tab requires planet == null, so it never coexists with the planet tab and always
    // lands at index 1.
    val amino = if (request.wheel && planet == null) Mandala.aminoRu(gate) else null
    val tabs = listOfNotNull("Ворота", planet?.let { Names.of(it) }, within, amino)
    // When a planet is set, every tab except the gate tab gets its icon.
    val icons = if (planet == null) emptyMap<Int, @Composable (Color) -> Unit>()
        else (1 until tabs.size).associateWith<Int, @Composable (Color) -> Unit> {
            { color -> PlanetMark(planet, color, Modifier.offset(y = 1.dp).size(14.dp)) }
        }

    // Opens directly on the last tab, which is the planet-in-gate tab, when the request asks for
    // it and that tab exists.
    TabPager(tabs,
        initialPage = if (request.inPlanet && within != null) tabs.lastIndex else 0,
        icons = icons,
    ) { i ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The amino check must come before the when, because index 1 would otherwise be read
            // as the planet tab.
            if (amino != null && i == 1) AminoTab(chart, gate, onOpen)
            else when (i) {
                0 -> {
                    GateHeader(gate)
                    Divider()
                    if (lines.isNotEmpty()) {
                        Toggle(if (showAllLines) "Линии в карте" else "Показать все линии",
                            showAllLines, Modifier.padding(bottom = 10.dp)) { showAllLines = !showAllLines }
                    }
                    listedLines.forEachIndexed { idx, ln ->
                        if (idx > 0) Divider()
                        LineBlock(chart, gate, ln, gatePlacements.filter { it.line == ln })
                    }
                }
                1 -> {
                    // A node with a known side gets the node texts; any other planet gets its
                    // general description.
                    if (planet != null && planet.isNode() && request.side != null) NodeTexts(request.side)
                    else if (planet != null) PlanetAbout(planet)
                }
                else -> {
                    // Index 2 can only be the planet-in-gate tab. The subscriber check runs again
                    // here, at render time.
                    if (!Account.unlocked) ForSubscribers(within ?: "")
                    else if (planet != null) {
                        // If no placement matches this planet and side, line stays null and
                        // PlanetTexts skips its line section.
                        val pos = gatePlacements.firstOrNull { it.planet == planet && it.side == request.side }
                        PlanetTexts(chart, planet, gate, request.side, pos?.line, onOpen)
                    }
                }
            }
        }
    }
}

/** Всё сразу: обложка ворот, все линии, описание планеты. */
@Composable
fun GatePageAll(request: GateRequest) {
    // Shows all six lines whether placed or not. It passes no onOpen, so the type link inside
    // PlanetTexts is not clickable.
    val chart = request.view; val gate = request.gate
    val lines = chart.chart.activations.filter { it.gate == gate }
    val planet = request.planet
    Column {
        GateHeader(gate)
        for (n in 1..6) LineBlock(chart, gate, n, lines.filter { it.line == n })
        if (planet != null && planet.isNode() && request.side != null) NodeTexts(request.side)
        else if (planet != null) PlanetAbout(planet)
        // Here the planet text depends only on the gate layer, not on the account or request
        // checks that GatePage applies.
        if (planet != null && planet.hasGateLayer)
            PlanetTexts(chart, planet, gate, request.side, lines.firstOrNull { it.planet == planet && it.side == request.side }?.line)
    }
}

/* ── блоки ───────────────────────────────────────────────────────────────── */

@Composable
private fun GateHeader(gate: Int) {
    val t = Content.gate(gate)
    // Splits at the first ". " only. "A. B. C" becomes ["A", "B. C"]: the last part sits beside
    // the hexagram and the first goes beneath it.
    val parts = t?.title?.split(". ", limit = 2) ?: emptyList()
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Hexagram(gate)
        parts.lastOrNull()?.let {
            Text(it, Modifier.padding(start = 12.dp), color = Palette.text,
                style = centered.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)) }
    }
    val stored = rememberSubject("gate.$gate")
    if (parts.size > 1) Text(parts[0], color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    // The stored short text takes priority over the Content subtitle.
    val line = stored["gate.$gate view=short"] ?: t?.subtitle
    if (!line.isNullOrEmpty()) Text(line, Modifier.padding(top = 6.dp),
        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
    // The description toggle appears only once some stored text for this gate exists.
    if (stored.isNotEmpty()) GateDescription(stored["gate.$gate view=full"])
}

@Composable
private fun GateDescription(full: String?) {
    // Starts collapsed. The open state is remembered per call site, so each gate header keeps its
    // own state.
    var open by remember { mutableStateOf(false) }
    Toggle(if (open) "Свернуть описание ворот" else "Открыть описание ворот",
        open, Modifier.padding(top = 10.dp)) { open = !open }
    if (!open) return
    // If the block is open but the full text is absent, a loading or error placeholder is shown
    // instead.
    if (full != null) Column(Modifier.padding(top = 8.dp)) { Markup(full) }
    else NotLoaded()
}

@Composable
fun Toggle(text: String, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Palette.text, style = rowText.copy(fontWeight = FontWeight.Medium))
        Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
            Modifier.padding(start = 4.dp).size(18.dp).offset(y = CHEVRON_SHIFT),
            tint = Palette.text)
    }
}

@Composable
fun ForSubscribers(what: String) = when {
    Account.session == null -> Missing("$what — для подписчиков. " +
        "Войти можно в меню, пункт «Войти».")
    !Account.unlocked -> Missing("$what — для подписчиков.")
    else -> NotLoaded()
}

@Composable
private fun NotLoaded() = Missing(when {
    Server.online == false -> "Нет связи с сервером, текст пока не загружен. " +
        "Проверьте интернет и зайдите сюда снова."
    TextStore.failed -> "Текст не загрузился. Закройте эту страницу и откройте снова; " +
        "не поможет — напишите нам на support@app.example."
    Server.online == null -> "Загружаем текст…"
    else -> "Текст скоро появится."
})

@Composable
private fun Missing(text: String) =
    Text(text, Modifier.padding(top = 6.dp), color = Palette.textMuted,
        fontSize = 12.sp, lineHeight = 18.sp)

@Composable
private fun Divider() = HorizontalDivider(Modifier.padding(vertical = 14.dp), color = Palette.outline)

@Composable
private fun LineBlock(chart: ChartView, gate: Int, line: Int, placements: List<Activation>) {
    val t = Content.line(gate, line)
    val fixing = fixingOf(gate, line)
    val fixings = chart.chart.fixings.stateOf(gate, line)
    // The fade flags are crossed below. When the chart holds only the exaltation fixing on a
    // placed line, the detriment block is dimmed, and the reverse. Unplaced lines and lines with
    // both fixings never fade.
    val fadeExa = placements.isNotEmpty() && fixings.exaltation != null && fixings.detriment == null
    val fadeDet = placements.isNotEmpty() && fixings.detriment != null && fixings.exaltation == null
    val key = "gate.$gate.$line"
    val stored = rememberSubject(key)
    // A stored line title switches the whole block to stored texts; otherwise Content provides the
    // title, phrase and fixing texts.
    val title = stored["$key part=title view=short"]
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Линия $line", color = Palette.textMuted, style = rowText)
            if (placements.isNotEmpty()) {
                Text(" (", color = Palette.textMuted, style = rowText)
                // Each placement is listed with its planet mark and name in its side's color,
                // separated by commas.
                placements.forEachIndexed { idx, p ->
                    if (idx > 0) Text(", ", color = Palette.textMuted, style = rowText)
                    val color = Palette.sideIcon(p.side)
                    PlanetMark(p.planet, color)
                    Text(" ${Names.of(p.planet)}", color = color, style = rowText)
                }
                Text(")", color = Palette.textMuted, style = rowText)
            }
        }
        if (title != null) {
            Text(title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            stored["$key part=growth view=short"]?.let {
                Text(it, color = Palette.personA, fontSize = 13.sp, lineHeight = 18.sp) }
            stored["$key view=short"]?.let {
                Text(it, color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp) }
            stored["$key view=full"]?.let {
                Text(it, Modifier.padding(top = 2.dp), color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp) }
            // fixingOf gives the fixed planet for this gate and line, independent of the chart.
            // The chart only decides the fading.
            FixingBlock("exaltation", fixing.exaltation, stored["$key fixing=exaltation view=short"],
                stored["$key fixing=exaltation view=full"], fadeDet)
            FixingBlock("detriment", fixing.detriment, stored["$key fixing=detriment view=short"],
                stored["$key fixing=detriment view=full"], fadeExa)
        } else {
            t?.title?.let { Text(it, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            t?.phrase?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Palette.personA, fontSize = 13.sp, lineHeight = 18.sp) }
            FixingBlock("exaltation", fixing.exaltation, Content.exaltation(gate, line), null, fadeDet)
            FixingBlock("detriment", fixing.detriment, Content.detriment(gate, line), null, fadeExa)
        }
    }
}

@Composable
private fun FixingBlock(key: String, planet: Planet?, short: String?, full: String?, faded: Boolean) {
    // Nothing is drawn when there is neither a fixing planet nor a short text.
    if (planet == null && short == null) return
    Column(Modifier.fillMaxWidth().padding(top = 6.dp).alpha(if (faded) FADED else 1f),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Marks.painter(key), null, Modifier.size(11.dp), tint = Palette.text)
            if (planet != null) {
                PlanetMark(planet, Palette.text, Modifier.padding(start = 6.dp))
                Text(" ${Names.of(planet)}", color = Palette.text, style = rowText.copy(fontWeight = FontWeight.Medium))
            }
        }
        // The short text is set in medium weight only when a full text follows it as the body.
        short?.let { Text(it, color = Palette.text, fontSize = 13.sp,
            fontWeight = if (full != null) FontWeight.Medium else FontWeight.Normal, lineHeight = 18.sp) }
        full?.let { Text(it, Modifier.padding(top = 2.dp), color = Palette.text,
            fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

@Composable
fun PlanetMark(planet: Planet, color: Color, modifier: Modifier = Modifier) {
    PlanetIcons.painter(planet)?.let {
        Icon(it, null, modifier.planetPicture(planet, color).size(14.dp), tint = color)
    } ?: Text(glyph(planet), modifier.planetPicture(planet, color), color = color, fontSize = 12.sp)
}

/** Общий стиль строк: центрированный текст 13 sp. */
private val rowText: TextStyle
    @Composable get() = centered.copy(fontSize = 13.sp)

/** Гексаграмма ворот — шесть черт снизу вверх, от первой линии;
 *  целая у '1', с разрывом у остальных. */
@Composable
fun Hexagram(gate: Int, modifier: Modifier = Modifier, color: Color = Palette.faint) {
    val lines = GATE_HEXAGRAM[gate - 1]
    Canvas(modifier.size(HEX_WIDTH, HEX_BAR * 6 + HEX_GAP * 5)) {
        // gap is the step between bar tops: bar height plus spacing.
        val h = HEX_BAR.toPx(); val gap = h + HEX_GAP.toPx()
        // A broken bar loses 18% of the width in the middle. At 30dp that is a 5.4dp cut and two
        // 12.3dp halves.
        val cut = size.width * 0.18f
        repeat(6) { i ->
            val y = size.height - h - i * gap
            if (lines[i] == '1') drawRect(color, Offset(0f, y), Size(size.width, h))
            else {
                val w = (size.width - cut) / 2
                drawRect(color, Offset(0f, y), Size(w, h))
                drawRect(color, Offset(w + cut, y), Size(w, h))
            }
        }
    }
}

/** Есть ли у планеты слой текстов в воротах: нет у узлов и у Хирона. */
val Planet.hasGateLayer: Boolean get() = !isNode() && this != Planet.CHIRON

/** Вкладка планеты в воротах: тексты о планете в этих воротах, в её линии,
 *  на её стороне и при состоянии центра ворот. */
@Composable
fun PlanetTexts(view: ChartView, planet: Planet, gate: Int,
                side: Side?, line: Int?, onOpen: ((GateRequest) -> Unit)? = null) {
    // The lowercase enum name is the planet's part in text keys, e.g. "planet=sun".
    val p = planet.name.lowercase()
    val gateSubject = rememberSubject("gate.$gate")
    val planetSubject = rememberSubject("planet.$p")
    val short = gateSubject["gate.$gate planet=$p view=short"]
    val rough = LifePhases.rough(view.chart)
    val chart = view.chart

    // Starts from the rough life phases and replaces them with the exact ones once computed, if
    // any. It restarts whenever rough or chart changes.
    val lifePhases = produceState(rough, chart) {
        LifePhases.exact(view.chart)?.let { value = it }
    }
    // Without the gate-planet short text, the tab shows only a placeholder.
    if (short == null) { NotLoaded(); return }

    /* состояние центра ворот: не определён, ворота в канале или висячие */
    val definition = chart.definition
    val center = GATE_CENTER[gate - 1]
    // own holds defined channels that contain this gate. neighbour holds defined channels touching
    // the gate's center through either end.
    val own = definition.definedChannels.filter { gate == it.a || gate == it.b }
    val neighbour = definition.definedChannels.filter { chanDef ->
        GATE_CENTER[chanDef.a - 1] == center || GATE_CENTER[chanDef.b - 1] == center
    }
    // "open" applies when the center is undefined. "channel" applies when the gate sits in a
    // defined channel, naming those channels. Otherwise the gate is "hanging", and the channels
    // that define its center are named instead.
    val (state, channels) = when {
        center !in definition.definedCenters -> "open" to emptyList<ChannelDef>()
        own.isNotEmpty() -> "channel" to own
        else -> "hanging" to neighbour
    }
    fun str(key: String) = gateSubject[key]
    /* ключ текста: признаки по алфавиту между «gate.N» и «view=full» */
    fun k(vararg extra: String) = (listOf("planet=$p") + extra).sorted()
        .joinToString(" ", prefix = "gate.$gate ", postfix = " view=full")
    // Channel key plus its name when Content knows one, joined with " и ". This replaces the
    // "{канал}" placeholder in the state text.
    val channelNames = channels.joinToString(" и ") { chanDef ->
        chanDef.key + (Content.channel(chanDef.key)?.name?.let { " $it" } ?: "")
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(short, color = Palette.text, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, lineHeight = 21.sp)

        str(k())?.let { Markup(it) }

        if (line != null) {
            val phases = lifePhases.value
            val planets = planetSubject["planet.$p line=$line view=full"]
            // The gate-specific line text wins; the planet's general text for that line is the
            // fallback.
            val text = str("gate.$gate line=$line planet=$p view=full") ?: planets
            if (text != null) {
                /* в шестой линии текст разбит на фазы «## …»: вступление и текущая фаза */
                val rooted = if (line == 6 && "## " in text) phases?.current else null
                val body = if (rooted != null) {
                    // The lookahead split keeps each "## " heading at the start of its part, and
                    // part 0 is the intro. Example: "Intro\n## A\nx\n## B\ny" with current phase B
                    // gives "Intro\n\ny". With no matching heading, only the intro remains.
                    val parts = text.split(Regex("(?m)^(?=## )"))
                    val section = parts
                        .drop(1).firstOrNull { it.startsWith("## ${ROOF_PHASES[rooted]}") }
                        ?.substringAfter('\n')?.trim().orEmpty()
                    listOf(parts.first().trim(), section)
                        .filter { it.isNotEmpty() }.joinToString("\n\n")
                } else text
                // "both" is checked before the single fixings, so a line holding both fixings gets
                // its own text.
                val fixingKey = chart.fixings.stateOf(gate, line).let {
                    when {
                        it.isBoth -> "both"
                        it.exaltation != null -> "exaltation"
                        it.detriment != null -> "detriment"
                        else -> null
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val phasePart = rooted?.let { " · ${ROOF_PHASES[it].lowercase()}" }.orEmpty()
                    Text("${Names.of(planet)} в $line-й линии$phasePart",
                        color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Markup(body)
                    fixingKey?.let { key -> str("gate.$gate fixing=$key line=$line view=full")?.let { Markup(it) } }
                }
            }
        }

        // The side attribute is "design" for Side.DESIGN and "personality" for any other side.
        side?.let { s -> str(k("side=${if (s == Side.DESIGN) "design" else "personality"}"))?.let { Markup(it) } }

        str(k("state=$state"))?.let {
            Markup(it.replace("{канал}", channelNames))
        }

        GateTypeBlock(view, planet, side, gate, gateSubject, onOpen)
    }
}

/**
 * Manifesting generators share the generator text.
 */
fun gateTypeCode(type: HdType): String = when (type) {
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    HdType.MANIFESTOR -> "manifestor"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

/** Ключ текста о типе для ворот; у ворот Сакрала для генераторов
 *  и проекторов ключа нет. */
fun gateTypeKey(gate: Int, type: HdType): String? {
    val container = GATE_CENTER[gate - 1]
    val code = gateTypeCode(type)
    // Sacral gates have no type text for the generator code, which includes manifesting
    // generators, or for projectors.
    if (container == Center.SACRAL && (code == "generator" || code == "projector")) return null
    return "gate.$gate type=$code view=full"
}

/** Активация ворот, у которой показывается текст о типе: первая по порядку
 *  планет среди планет со слоем ворот, личность раньше дизайна. */
fun gateTypeHome(view: ChartView, gate: Int): Activation? = view.chart.activations
    .filter { it.gate == gate && it.planet.hasGateLayer }
    .minWithOrNull(
        compareBy({ it.planet.ordinal },
            { if (it.side == Side.PERSONALITY) 0 else 1 })
    )

/** Блок «Как вы приходите к этому качеству»: текст о типе прямо здесь или
 *  ссылка на вкладку той активации, у которой он показывается. */
@Composable
private fun GateTypeBlock(view: ChartView, planet: Planet, side: Side?,
                           gate: Int, texts: Map<String, String>,
                           onOpen: ((GateRequest) -> Unit)?) {
    // The block disappears when there is no type key, no loaded text or no eligible activation.
    val key = gateTypeKey(gate, Derived.type(view.chart.definition)) ?: return
    val text = texts[key] ?: return
    val activation = gateTypeHome(view, gate) ?: return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(GATE_TYPE_TITLE, color = Palette.text,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The text appears in place only on the home planet. A null side accepts either side.
        if (activation.planet == planet && (side == null || activation.side == side)) {
            Markup(text)
        } else {
            // Without onOpen, the link row is still drawn but cannot be clicked.
            val here = onOpen != null
            Row(Modifier.gateLink(activation.planet, activation.side)
                .fillMaxWidth()
                .clickable(enabled = here) {
                    // inPlanet = true makes the opened GatePage start on the planet-in-gate tab of
                    // the home activation.
                    onOpen?.invoke(GateRequest(view, gate, activation.line,
                        activation.planet, activation.side, inPlanet = true))
                }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Во вкладке «Ворота $gate в ${PLANET_IN.getValue(activation.planet)}»",
                    Modifier.weight(1f), color = Palette.textMuted, fontSize = 14.sp)
                Icon(Icons.Filled.KeyboardArrowRight, null,
                    Modifier.padding(start = 4.dp).size(18.dp), tint = Palette.textMuted)
            }
        }
    }
}

/** Описание самой планеты: кратко, полностью и про фиксации. */
@Composable
private fun PlanetAbout(planet: Planet) {
    val code = planet.name.lowercase(); val key = "planet.$code"
    val stored = rememberSubject(key)
    val short = stored["$key view=short"]; val full = stored["$key view=full"]
    val fixings = stored["$key part=fixings view=full"]
    // The placeholder appears only when both the short and full texts are missing. The fixings
    // text alone does not count.
    if (short == null && full == null) { NotLoaded(); return }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        short?.let { Text(it, color = Palette.text, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, lineHeight = 21.sp) }
        full?.let { Markup(it) }
        fixings?.let {
            HorizontalDivider(color = Palette.outline)
            Markup(it)
        }
    }
}
