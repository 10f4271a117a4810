/*
 * Builds and renders the long-running themes of a lunar-return month. longItems compares the
 * month's slow planets and nodes, plus its Sun and Earth, with the natal gates and groups them
 * into channel items and single-activation items. LunarLong shows these items under a collapsible
 * header, and LunarLongRows shows the same rows without it. Each row shows a summary line,
 * including fixing marks from a shared Fixings, and a body whose texts are looked up by key.
 * Timing maps load off the main thread, so rows first render without period parts and recompose
 * once the timings arrive.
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
import hd.engine.FixingKind
import hd.engine.Fixings
import hd.engine.GATE_CENTER
import hd.engine.LineState
import hd.engine.Names
import hd.engine.Planet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only activations of these planets form the slow layer that can build an item; Sun and Earth act
 * only as the crossing part of a TRIGGER.
 */
private val SLOW_SET = setOf(Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO, Planet.NORTH_NODE, Planet.SOUTH_NODE)

/**
 * Channel items come first in CHANNELS order, then OWN items, then ACCENT items; the final sort by
 * kind ordinal is stable, so order within each kind is kept.
 */
fun longItems(natal: Chart, lunar: Chart, fix: Fixings): List<LongItem> {
    val definedGates = natal.definition.activeGates
    val slow = lunar.activations.filter { it.planet in SLOW_SET }
    val fast = lunar.activations.filter { it.planet == Planet.SUN || it.planet == Planet.EARTH }
    val out = mutableListOf<LongItem>()
    for (ch in CHANNELS) {
        val sa = slow.filter { it.gate == ch.a }
        val sb = slow.filter { it.gate == ch.b }
        // A channel with no slow activation on either gate can't yield any kind, so it is skipped
        // before the natal checks.
        if (sa.isEmpty() && sb.isEmpty()) continue
        val na = ch.a in definedGates; val nb = ch.b in definedGates
        // Both gates natal means the channel is already defined, so a transit adds nothing to it.
        if (na && nb) continue
        // For trigger: fast transit (Sun/Earth) crossing with slow transit forms a new channel
        val fa = fast.filter { it.gate == ch.a }
        val fb = fast.filter { it.gate == ch.b }
        // The first matching branch wins: if the first branch yields null because both centers are
        // defined, the channel is dropped rather than tried as TRIGGER or NATAL. Example: Saturn
        // of the month at ch.a with natal ch.b reaches the third branch and gives NATAL,
        // natalGates = [ch.b].
        val kind = when {
            !na && !nb && sa.isNotEmpty() && sb.isNotEmpty() -> {
                // Gates are 1-based while GATE_CENTER is indexed from zero, hence the minus one.
                val ca = ch.a - 1; val cb = ch.b - 1
                if (GATE_CENTER[ca] in natal.definition.definedCenters && GATE_CENTER[cb] in natal.definition.definedCenters) null
                else LongKind.SLOW   // complete long channel, unless both its centers are already defined
            }
            // Neither gate is natal here: a slow activation sits on one gate and Sun or Earth on
            // the other; the Sun and Earth activations go to cross, not to acts.
            !na && !nb && (sa.isNotEmpty() && fb.isNotEmpty() || sb.isNotEmpty() && fa.isNotEmpty()) -> LongKind.TRIGGER // transit trigger: slow+fast → channel
            (na && sb.isNotEmpty()) || (nb && sa.isNotEmpty()) -> LongKind.NATAL
            else -> null
        }
        // acts holds only the slow activations of both gates, and it is never empty because of the
        // earlier skip.
        if (kind != null) out += LongItem(kind, ch, sa + sb,
            cross = if (kind == LongKind.TRIGGER) fa + fb else emptyList(),
            natalGates = listOf(ch.a, ch.b).filter { it in definedGates })
    }
    // A slow activation already in a channel group is not repeated as OWN or ACCENT, though it may
    // sit in several channel groups when its gate belongs to more than one channel.
    val used = out.flatMap { it.acts }.toMutableSet()
    // A leftover slow transit on a natal gate becomes its own OWN item, with that gate as its
    // natal gate.
    val own = slow.filter { it !in used && it.gate in definedGates }
    for (act in own) { out += LongItem(LongKind.OWN, null, listOf(act), emptyList(), listOf(act.gate)); used += act }
    // Remaining slow transits fixed by an activation outside the slow layer
    val slowFixedByFast = slow.filter { it !in used }.filter { a ->
        fix.stateOf(a).hits.any { it.by !in slow }
    }
    // ACCENT items carry no channel, cross or natal gates; their fixing is read again from fix
    // when the row is drawn.
    for (act in slowFixedByFast) { out += LongItem(LongKind.ACCENT, null, listOf(act), emptyList(), emptyList()); }
    return out.sortedBy { it.kind.ordinal }
}

// Does this group still hold in the given chart? (channel kinds: both channel gates active; others: any of its activations still in place)
private fun holds(item: LongItem, natalGates: Set<Int>, chart: Chart): Boolean {
    // Lines are ignored in both branches. TRIGGER falls into the else branch, so only its slow
    // activations are checked and its Sun or Earth crossing is ignored.
    return when (item.kind) {
        LongKind.SLOW, LongKind.NATAL -> {
            // Natal gates stay fixed while slow gates come from the given chart, so a NATAL item
            // holds as long as any slow planet covers its missing gate.
            val slow = chart.activations.filter { it.planet in SLOW_SET }.map { it.gate }.toSet()
            val gates = natalGates + slow
            // channel is non-null here because longItems sets it for every SLOW and NATAL item.
            gates.contains(item.channel!!.a) && gates.contains(item.channel.b)
        }
        else -> item.acts.any { a -> chart.activations.any { it.planet == a.planet && it.side == a.side && it.gate == a.gate } }
    }
}

// Span of lunar returns around [jd] during which each item keeps holding, plus its line changes against the previous return.
internal fun timings(natal: Chart, jd: Double, items: List<LongItem>): Map<LongItem, LongTiming> {
    if (items.isEmpty()) return emptyMap()
    // The window is 760 days either side of jd; returns outside it are never checked, so a run
    // reaching either edge is cut there.
    val lunations = Engine.cycles(natal, CycleKind.LUNAR_RETURN, jd - 760.0, jd + 760.0)
    // ci is the return closest to jd, and the item is taken to hold there without a check; an
    // empty window gives no timings.
    val ci = lunations.indices.minByOrNull { kotlin.math.abs(lunations[it].jd - jd) } ?: return emptyMap()
    val natalGates = natal.definition.activeGates
    // prev is null when ci is the first return in the window, and then no line changes are
    // reported.
    val prev = lunations.getOrNull(ci - 1)?.chart
    // Example: with ci = 10, holding at returns 9 and 8 but not 7, and at 11 but not 12, the run
    // is w0 = 8, w1 = 11 and ends at the jd of return 12.
    return items.associateWith { item ->
        var w0 = ci; while (w0 > 0 && holds(item, natalGates, lunations[w0 - 1].chart)) w0--
        var w1 = ci; while (w1 < lunations.lastIndex && holds(item, natalGates, lunations[w1 + 1].chart)) w1++
        val lines = if (prev == null) emptyList() else item.acts.mapNotNull { a ->
            val p = prev.activations.firstOrNull { it.planet == a.planet && it.side == a.side }
            // A change is reported only when the same planet and side stayed in the gate and moved
            // line; a gate change gives no entry.
            p?.takeIf { it.gate == a.gate && it.line != a.line }?.let {
                "${Names.of(a.planet)}: было ${a.gate}.${it.line}, стало ${a.gate}.${a.line}"
            }
        }
        // The end jd is null when the run reaches the last return. The first flag is true when w0
        // stayed at ci. The second is true only when a next return exists and the item no longer
        // holds there.
        LongTiming(SlowRun(lunations[w0].jd, lunations.getOrNull(w1 + 1)?.jd, w0 == ci, w1 == ci && w1 < lunations.lastIndex), lines)
    }
}

/**
 * Any side other than DESIGN is worded as personality.
 */
private fun sideWord(a: Activation) = if (a.side == hd.engine.Side.DESIGN) "дизайна" else "личности"

// One note per fixing hit: who fixes this activation — itself, a planet of the natal chart or a planet of the month.
fun fixMark(natal: Chart, a: Activation, st: LineState): List<String> = st.hits.map { h ->
    val arrow = if (h.kind == FixingKind.EXALTATION) "▲" else "▽"
    // The self check comes first, so an activation that fixes itself is never reported as a natal
    // or month fixer.
    when {
        h.by == a -> "$arrow фиксирует сама эта планета"
        h.by in natal.activations -> "$arrow фиксирует ${Names.of(h.planet)} из вашей карты (${h.by.gate}-е ворота)"
        else -> "$arrow фиксирует ${Names.of(h.planet)} месяца (${h.by.gate}-е ворота)"
    }
}

@Composable
fun LunarLong(ctx: CycleContext) {
    // The pool joins natal and month activations, so fixing hits can come from either chart, which
    // fixMark tells apart.
    val fix = remember(ctx) { Fixings(ctx.natal.activations + ctx.cycle.activations) }
    val items = remember(ctx) { longItems(ctx.natal, ctx.cycle, fix) }
    // With no items nothing is drawn, not even the header or the closing divider.
    if (items.isEmpty()) return
    // Timings walk the lunar returns of about four years around the cycle — computed off the main thread.
    val timing by produceState(emptyMap<LongItem, LongTiming>(), ctx) {
        // Starts as an empty map and reloads whenever ctx changes; until then every row gets a
        // null timing.
        value = withContext(Dispatchers.Default) { lunarLongTimingOrEmpty(ctx, items) }
    }
    val head = tocHead("cycle-lunar-long", "Долгая тема")
    Row(Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("Долгая тема", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Icon(if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = Palette.text, modifier = Modifier.size(20.dp))
    }
    if (head.open) TocBody(head) {
        Column(Modifier.padding(start = 8.dp, bottom = 12.dp)) {
            items.forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider(color = Palette.outline)
                // Only the first two rows start open.
                LongRow(ctx, item, fix, timing[item], startOpen = i < 2)
            }
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

@Composable
fun LunarLongRows(ctx: CycleContext, items: List<LongItem>, fix: Fixings) {
    // The same rows without the section header; planet and node month texts are left out.
    val timing by produceState(emptyMap<LongItem, LongTiming>(), ctx) {
        // ctx is the only key, so a new items list with the same ctx does not reload the timings.
        value = withContext(Dispatchers.Default) { lunarLongRowsTimingOrEmpty(ctx, items) }
    }
    for (item in items) {
        LongRow(ctx, item, fix, timing[item], false, false)
    }
}

@Composable
private fun LongRow(ctx: CycleContext, item: LongItem, fix: Fixings, timing: LongTiming?, startOpen: Boolean = false, showMonth: Boolean = true) {
    // Items with a key are titled by channel, with its content name when one is found; others by
    // their first activation, which for OWN and ACCENT is their only one.
    val title = item.key?.let { k -> "Канал $k" + Content.channel(k)?.let { " · ${it.name}" }.orEmpty() }
        ?: "${Names.of(item.acts.first().planet)} · ${item.acts.first().gate}.${item.acts.first().line}"
    // The id is the kind plus the key, or plus the planet and side of the first activation; the
    // next line builds the same string.
    val head = tocHead("cycle-long-${item.kind}-${item.key ?: item.acts.first().let { "${it.planet}-${it.side}" }}", title)
    OpenOnce(head, "cycle-long-${item.kind}-${item.key ?: item.acts.first().let { "${it.planet}-${it.side}" }}", startOpen)
    val parts = buildList {
        for (a in item.acts) add("${Names.of(a.planet)} ${sideWord(a)} ${a.gate}.${a.line}")
        for (a in item.cross) add("крест месяца: ${Names.of(a.planet)} ${sideWord(a)} ${a.gate}.${a.line}")
        if (item.natalGates.isNotEmpty()) add("ваши ворота ${item.natalGates.joinToString(", ")}")
        // With no timing there are no period parts; a run starting at this return says "from this
        // month", and an open end adds no end month.
        timing?.run?.let {
            add(if (it.starts) "с этого месяца" else "с ${monthOf(it.fromJd)}")
            it.untilJd?.let { u -> add("примерно до ${monthOf(u)}") }
        }
        timing?.changed?.forEach { c -> add("линия сменилась — $c") }
        // One mark per fixing hit of each activation, so an activation with several hits adds
        // several parts.
        for (a in item.acts) addAll(fixMark(ctx.natal, a, fix.stateOf(a)))
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(parts.joinToString(" · "), color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Icon(if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = Palette.text, modifier = Modifier.size(18.dp))
        }
        if (head.open) TocBody(head) { LongBody(item, fix, timing, showMonth) }
    }
}

// Body of one item: timing note, kind and channel texts, then per activation its planet or node text and its gate line text.
@Composable
private fun LongBody(item: LongItem, fix: Fixings, timing: LongTiming?, showMonth: Boolean = true) {
    val longRc = rememberSubject("cycle.long")
    val lunarCenterRc = rememberSubject("cycle.lunarcenter")
    val monthRc = rememberSubject("cycle.month")
    Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // How long the slow configuration lasts.
        timing?.run?.let { slowNote(lunarCenterRc, it) }
            ?.let { Markup(it, Palette.textMuted) }
        // Each text lookup may return null, and then that block is skipped.
        longRc["cycle.long kind=${item.kind.code} view=full"]?.let { Markup(it) }
        item.key?.let { key -> longRc["cycle.long channel=$key view=full"]?.let { Markup(it) } }
        // Planet and node texts are shown only when showMonth is set.
        val seenSlow = LinkedHashSet<Planet>()
        // Every activation gets its own divider and header, even when showMonth is off.
        for (a in item.acts) {
            HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.outline)
            Text("${Names.of(a.planet)} ${sideWord(a)} ${a.gate}.${a.line}", color = Palette.side(a.side), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            val isNode = a.planet == Planet.NORTH_NODE || a.planet == Planet.SOUTH_NODE
            if (showMonth) {
            // Nodes read the month text by line and side.
            if (isNode) {
                // Node texts depend only on line and side, not on the gate or on which node it is.
                val sideCode = if (a.side == hd.engine.Side.DESIGN) "design" else "personality"
                monthRc["cycle.month line=${a.line} side=$sideCode view=full"]?.let { Markup(it) }
            } else {
                // Планета — СУЩЕСТВО (по одному разу на планету) + её СОЛНЕЧНАЯ ЧАСТЬ по стороне.
                val pl = a.planet.name.lowercase()
                val rc = rememberSubject("cycle.$pl")
                // seenSlow is local to this body, so a planet with both a design and a personality
                // activation shows its essence text once but both side parts.
                if (seenSlow.add(a.planet)) {
                    rc["cycle.$pl part=essence scope=solar view=full"]
                        ?.let { Markup(it.replace("{срок}", "этих месяцев")) }
                }
                // Design maps to the red part, personality to the black.
                val part = if (a.side == hd.engine.Side.DESIGN) "red" else "black"
                rc["cycle.$pl part=$part scope=solar view=full"]?.let { Markup(it.replace("{срок}", "этих месяцев")) }
            }
            }
            // Month text of this gate line, headed by the line's title.
            val gateRc = rememberSubject("gate.${a.gate}.${a.line}")
            val name = gateRc["gate.${a.gate}.${a.line} part=title view=short"]
            // The line heading appears only when the month text exists; the title part is
            // optional.
            gateRc["gate.${a.gate}.${a.line} cycle=month view=full"]?.let {
                Text("Линия ${a.line}" + name?.let { n -> " · $n" }.orEmpty() + " — как тема звучит в этом месяце", color = Palette.textMuted, fontSize = 12.sp)
                Markup(it)
            }
            // Fixing accent of this activation.
            fix.stateOf(a).takeIf { it.isFixed }?.let { FixAccent(a, it) }
        }
    }
}
