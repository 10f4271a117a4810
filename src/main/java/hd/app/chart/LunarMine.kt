/*
 * Finds and lists the ways one lunar-return month touches the natal chart. There are three kinds:
 * channels that the month's Sun or Earth completes with your gates, the month's Sun or Earth
 * landing in your active gates, and your gate lines that the month's sky fixes. mineItems builds
 * the items from the two charts. LunarMine and LunarMineRows render them and run slowTimings off
 * the main thread; it scans nearby lunar returns to date how long slow-planet fixings last.
 * Timings start as an empty map and arrive later, so rows first appear without dates. MineRow
 * shows a header and a fact line, and MineBody fills the expanded body with text looked up by
 * string keys.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.CHANNELS
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.FixingHit
import hd.engine.FixingKind
import hd.engine.Fixings
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

// медленные планеты и узлы
private val SLOW_SET = setOf(
    Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
    Planet.NORTH_NODE, Planet.SOUTH_NODE
)

// активации месяца без Луны личности
private fun monthActs(lunar: Chart) = lunar.activations.filterNot {
    // Only activations that are both Moon and personality are dropped; the design Moon stays.
    it.planet == Planet.MOON && it.side == Side.PERSONALITY
}

/**
 * Builds the items in three passes and returns them sorted by MineItem.order.
 */
fun mineItems(
    natal: Chart,
    lunar: Chart,
): List<MineItem> {
    val active = natal.definition.activeGates
    // Keeps both personality and design Sun and Earth, so one gate can gather up to four
    // activations.
    val cand = lunar.activations.filter {
        it.planet == Planet.SUN || it.planet == Planet.EARTH
    }
    val list = mutableListOf<MineItem>()

    // 1) канал, который Солнце или Земля месяца замыкает с вашими воротами
    for (def in CHANNELS) {
        val cFirst = cand.filter { it.gate == def.a }
        val cSecond = cand.filter { it.gate == def.b }
        val passed: List<Activation>
        val mine: Int
        when {
            // The month supplies one end of the channel and the natal chart holds the other. With
            // def.a = 10 and def.b = 20, active = {20} and a month Sun in gate 10 gives passed =
            // that Sun and mine = 20. If both branches could match, only the first is taken.
            cFirst.isNotEmpty() && def.a !in active && def.b in active -> { passed = cFirst; mine = def.b }
            cSecond.isNotEmpty() && def.b !in active && def.a in active -> { passed = cSecond; mine = def.a }
            else -> continue
        }
        list += MineItem(
            MineKind.CHANNEL, def, passed,
            natal.activations.filter { it.gate == mine }, mine,
        )
    }

    // 2) Солнце или Земля месяца в ваших активных воротах
    val own = cand.map { it.gate }.distinct().filter { it in active }
    // Gates here need not be distinct from the channel ends above, so one gate can appear under
    // both kinds.
    for (g in own) {
        list += MineItem(
            MineKind.OWN, null,
            cand.filter { it.gate == g },
            natal.activations.filter { it.gate == g }, g,
        )
    }

    // 3) ваши линии, которые небо месяца фиксирует
    val month = Fixings(monthActs(lunar))
    // Natal fixings are built once, outside the loop, to attach natal hits for comparison.
    val mine = Fixings(natal.activations)
    // Unique (gate, line) pairs sorted by gate and then line, so each natal line yields at most
    // one item however many planets activate it.
    for ((g, l) in natal.activations.map { it.gate to it.line }.distinct().sortedWith(compareBy({ it.first }, { it.second }))) {
        val fixedMonth = month.stateOf(g, l)
        // A line the month does not fix produces no item.
        if (!fixedMonth.isFixed) continue
        val natalActs = natal.activations.filter { it.gate == g && it.line == l }
        list += MineItem(
            MineKind.LINE,
            natal = natalActs,
            gate = g,
            line = l,
            monthHits = fixedMonth.hits,
            natalHits = mine.stateOf(g, l).hits,
        )
    }

    // sortedBy is stable, so items with equal order keep the pass order above.
    return list.sortedBy { it.order }
}

// держатся ли все фиксации медленных планет в небе данного месяца
private fun slowHolds(item: MineItem, chart: Chart): Boolean {
    // The current month's slow hits are rechecked against another return's sky for the same gate
    // and line.
    val state = Fixings(monthActs(chart)).stateOf(item.gate, item.line)
    // Holds when every slow hit finds a hit of the same kind by the same planet; an item without
    // slow hits holds trivially.
    return item.monthHits.filter { it.by.planet in SLOW_SET }.all { h ->
        state.hits.any { it.kind == h.kind && it.by.planet == h.by.planet }
    }
}

// для линий, фиксируемых медленными планетами: с какого и до какого лунного возврата фиксация держится
internal fun slowTimings(natal: Chart, jd: Double, items: List<MineItem>): Map<MineItem, SlowRun> {
    // Only LINE items with at least one slow-planet hit get a timing.
    val slowItems = items.filter { item ->
        item.kind == MineKind.LINE && item.monthHits.any { it.by.planet in SLOW_SET }
    }
    if (slowItems.isEmpty()) return emptyMap()
    // Returns are searched 760 days either side of jd, so a run can never reach past that window.
    val returns = Engine.cycles(natal, CycleKind.LUNAR_RETURN, jd - 760.0, jd + 760.0)
    // cur is the return nearest jd; with no returns there is nothing to time.
    val cur = returns.indices.minByOrNull { abs(returns[it].jd - jd) } ?: return emptyMap()
    return slowItems.associateWith { item ->
        var from = cur
        // Steps back while the previous return still holds the fixing.
        while (from > 0 && slowHolds(item, returns[from - 1].chart)) from--
        var to = cur
        // Steps forward the same way. With cur = 5 and holds at 3, 4 and 6, the run is from = 3
        // and to = 6, ending at returns[7].
        while (to < returns.lastIndex && slowHolds(item, returns[to + 1].chart)) to++
        SlowRun(
            returns[from].jd,
            returns.getOrNull(to + 1)?.jd,
            from == cur,
            to == cur && to < returns.lastIndex,
        )
    }
}

/**
 * The suffix is added only for design activations; personality ones show the bare planet name.
 */
private fun who(a: Activation) = Names.of(a.planet) + if (a.side == Side.DESIGN) " дизайна" else ""

/**
 * Exaltation is shown as an up triangle and every other kind as a down triangle.
 */
private fun mark(h: FixingHit) = if (h.kind == FixingKind.EXALTATION) "▲" else "▽"

@Composable
fun LunarMine(ctx: CycleContext) {
    // Items are recomputed only when ctx changes.
    val items = remember(ctx) { mineItems(ctx.natal, ctx.cycle) }
    // With no items, not even the header or the divider is drawn.
    if (items.isEmpty()) return
    // The map starts empty. Any failure in slowTimings also leaves it empty, so rows just lack the
    // date lines.
    val slow by produceState(emptyMap<MineItem, SlowRun>(), ctx) {
        value = withContext(Dispatchers.Default) {
            runCatching { slowTimings(ctx.natal, ctx.jd, items) }.getOrDefault(emptyMap())
        }
    }
    val head = tocHead(
        "cycle-lunar-mine",
        "С вашей картой",
    )
    // The whole header row toggles the section.
    Row(
        Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("С вашей картой", Modifier.weight(1f), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Icon(if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(20.dp), tint = Palette.text)
    }
    if (head.open) {
        TocBody(head) {
            Column(Modifier.padding(start = 8.dp, bottom = 12.dp)) {
                items.forEachIndexed { i, item ->
                    if (i > 0) HorizontalDivider(color = Palette.outline)
                    // Only the first two items are passed openOnce.
                    MineRow(item, slow[item], openOnce = i < 2)
                }
            }
        }
    }
    // The closing divider is drawn whether the section is open or closed.
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

/**
 * Renders given items without a header and with no row opened once; it runs its own timing lookup,
 * keyed on ctx only.
 */
@Composable
fun LunarMineRows(ctx: CycleContext, items: List<MineItem>) {
    val slow by produceState(emptyMap<MineItem, SlowRun>(), ctx) {
        value = withContext(Dispatchers.Default) {
            runCatching { slowTimings(ctx.natal, ctx.jd, items) }.getOrDefault(emptyMap())
        }
    }
    for (item in items) {
        MineRow(item, slow[item], openOnce = false)
    }
}

@Composable
private fun MineRow(item: MineItem, run: SlowRun?, openOnce: Boolean) {
    // Line texts are fetched only for LINE items; other kinds get an empty map, so lookups return
    // null.
    val gl = if (item.kind == MineKind.LINE) rememberSubject("gate.${item.gate}.${item.line}") else emptyMap()
    val head = when (item.kind) {
        // CHANNEL items are always built with a non-null channel in mineItems, which the !! relies
        // on.
        MineKind.CHANNEL -> "Канал ${item.channel!!.a}-${item.channel.b}" +
            Content.channel("${item.channel.a}-${item.channel.b}")?.let { " · ${it.name}" }.orEmpty()
        MineKind.OWN -> "Ваши ворота ${item.gate}" + Content.gate(item.gate)?.let { " · ${it.title}" }.orEmpty()
        MineKind.LINE -> "Ваша линия ${item.gate}.${item.line}" + gl["gate.${item.gate}.${item.line} part=title view=short"]?.let { " · $it" }.orEmpty()
    }
    // The item key gives each row its own fold state.
    val fold = tocHead("cycle-mine-${item.key}", head)
    OpenOnce(fold, "cycle-mine-${item.key}", openOnce)
    val facts = buildList {
        when (item.kind) {
            MineKind.CHANNEL, MineKind.OWN -> {
                for (c in item.cross) add("${who(c)} ${c.gate}.${c.line}")
                val scope = if (item.kind == MineKind.OWN) "в ваших воротах " else "ваши ворота "
                add(scope + "${item.gate}: " + item.natal.joinToString(", ") { "${who(it)} ${it.gate}.${it.line}" })
            }
            MineKind.LINE -> {
                add("у вас: " + item.natal.joinToString(", ") { "${who(it)} ${it.gate}.${it.line}" })
                for (h in item.monthHits)
                    add("${mark(h)} фиксирует ${Names.of(h.by.planet)} месяца (${h.by.gate}-е ворота)" + if (item.isNatalKind(h)) " — в вашей карте так всегда" else "")
                // срок, пока фиксация медленными планетами держится
                if (run != null) {
                    // Dates appear only once the timing is loaded and only for LINE items; untilJd
                    // is null when the run reaches the last return searched.
                    add(if (run.starts) "с этого месяца" else "с " + monthOf(run.fromJd))
                    run.untilJd?.let { add("примерно до " + monthOf(it)) }
                }
            }
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().then(fold.anchor).clickable { fold.toggle() }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(head, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The facts collapse into one muted line separated by middle dots.
                Text(facts.joinToString(" · "), color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Icon(if (fold.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(18.dp), tint = Palette.text)
        }
        // The body is composed only while the fold is open.
        if (fold.open) TocBody(fold) {
            MineBody(item, gl)
        }
    }
}

@Composable
private fun MineBody(item: MineItem, gl: Map<String, String>) {
    // Every text comes from a string-keyed map; a missing key simply shows nothing.
    val cy = rememberSubject("cycle.mine")
    Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (item.kind) {
            MineKind.CHANNEL -> {
                cy["cycle.mine kind=channel part=frame view=full"]?.let { Markup(it, Palette.textMuted) }
                cy["cycle.mine channel=${item.channel!!.a}-${item.channel.b} mine=${item.gate} view=full"]?.let { Markup(it) }
            }
            MineKind.OWN -> {
                cy["cycle.mine kind=own part=frame view=full"]?.let { Markup(it, Palette.textMuted) }
                cy["cycle.mine gate=${item.gate} view=full"]?.let { Markup(it) }
            }
            MineKind.LINE -> {
                gl["gate.${item.gate}.${item.line} view=short"]?.let { Markup(it, Palette.textMuted) }
                FixPoles(item.gate, item.line, item.monthHits, "Что подсвечивает месяц", null)
                // tension wins over same; when neither is set, no extra text is shown.
                when {
                    item.tension -> cy["cycle.mine part=both view=full"]?.let { Markup(it) }
                    item.same -> cy["cycle.mine part=same view=full"]?.let { Markup(it) }
                }
                cy["cycle.mine kind=line part=frame view=full"]?.let { Markup(it, Palette.textMuted) }
            }
        }
    }
}
