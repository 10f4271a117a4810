/*
 * Renders the false-self tab of a chart and the per-center pages it links to, using Jetpack
 * Compose. FalseSelfTab computes FalseSelf.of(chart) once per chart and, when unlocked, shows an
 * inverse-layout bodygraph, explanatory sections, a section for each ready fear kind, the sense
 * lines and a one-line summary of each. Taps on an open center, from the map or from an
 * absent-fear line, all go through openCenter into onGate. FalseSelfCenterPage recomputes the same
 * FalseSelf and pages through the open centers, and GateGroups splits each center's gates into
 * folds. The private helpers build the Russian labels from gate numbers, FEAR_NAME and Content
 * titles.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.bodygraph.Bodygraph
import hd.app.data.Account
import hd.app.data.AwarenessFear
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.FEAR_NAME
import hd.app.data.FalseSelf
import hd.app.data.FalseSelfTexts
import hd.app.data.FearCenter
import hd.app.data.FearPos
import hd.app.data.FearState
import hd.app.data.GateKind
import hd.app.data.NotSelfGate
import hd.app.data.OpenCenter
import hd.app.data.SenseLine
import hd.app.data.SideMode
import hd.app.screens.TabPager
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.Center
import hd.engine.Names
import hd.engine.Side

/**
 * Caps how many bridge ways bridgesLine names: with 6 ways only the first 4 are joined, and " и не
 * только" marks the rest.
 */
private const val BRIDGES_SHOWN = 4

const val FALSE_SELF_TAB = "Карта ложного я"

/**
 * Fraction of the width, capped at Sizes.chartMax, given to the bodygraph; its height is that
 * width times 1.7460227.
 */
private const val MAP_SHARE = 0.68f

@Composable
fun FalseSelfTab(view: ChartView, unlocked: Boolean = Account.unlocked, onGate: (GateRequest) -> Unit = {}) {
    val chart = view.chart
    // Keyed on chart, so recomposition reuses the analysis and only a new chart recomputes it.
    val f = remember(chart) { FalseSelf.of(chart) }
    // Single tap handler shared by the map and the fear sections; it always sends index 0, a null
    // third argument and cell = true, with the tapped center.
    val openCenter: (Center) -> Unit = { center ->
        onGate(GateRequest(view, 0, null, cell = true, center = center))
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(FALSE_SELF_TAB, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Ложное я — не другой человек внутри вас, а привычный способ решать умом: по тому, " +
                "кем вы себя считаете, что, как вам кажется, вы видите, и чего вы боитесь. " +
                "Здесь — каким был бы ваш выбор, если бы решал только ум. Исправлять ничего не нужно: " +
                "ум не-я не побеждают, его узнают — и замеченный, он перестаёт решать за вас.",
            color = Palette.text,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // When locked, only the title, the intro and the subscriber notice appear, though f is
        // still computed above.
        if (!unlocked) {
            ForSubscribers(FALSE_SELF_TAB)
        } else {
            FalseSelfMap(view, f, openCenter)
            Section("Как решает ваш ум", "falseself", true) {
                Texted(FalseSelfTexts.type(f.type))
                Texted(FalseSelfTexts.definition(f.definition))
                bridgesLine(f)?.let { Markup(it) }
                Texted(FalseSelfTexts.self(f))
            }
            // Only fear kinds in FEARS_READY get a section; the same filter at the summary below
            // keeps the facts in step with the sections.
            f.fears.filter { it.kind in FalseSelfTexts.FEARS_READY }.forEach { fear ->
                Section(fear.kind.title, "falseself", true) {
                    Fears(fear) { openCenter(fear.kind.center) }
                }
            }
            // Sense reads map.keys.first(), which throws on an empty list, so it must only be
            // called with sense lines present.
            if (f.sense.isNotEmpty()) {
                Section("Что ум пропускает", "falseself", true) { Sense(f.sense) }
            }
            Section("Как это устроено", "falseself", true) {
                Texted(FalseSelfTexts.how)
                Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 6.dp))
                if (f.open.isNotEmpty()) {
                    Fact(
                        "Открытые центры — от того, что глубже входит в решения",
                        f.open.joinToString(" · ") { "${it.rank} · ${centerTitle(it.center)}" },
                    )
                }
                // One fact per ready fear, titled with centerTitle and filled by layout().
                f.fears.filter { it.kind in FalseSelfTexts.FEARS_READY }.forEach { fear ->
                    Fact(centerTitle(fear.kind.center), fear.layout())
                }
                if (f.sense.isNotEmpty()) {
                    Fact("Что ум пропускает", f.sense.senseLayout())
                }
            }
        }
    }
}

@Composable
private fun Fears(fear: AwarenessFear, onCenter: () -> Unit) {
    // Each own fear gate gets a heading with its label and position note, then its text; the
    // absent-fear line comes last.
    WithQuestion(FalseSelfTexts.fears(fear)) {
        fear.own.forEach { gate ->
            CellHeading(fearLabel(gate.gate), posNote(gate.gate, gate.pos))
            Texted(FalseSelfTexts.fear(gate))
        }
        absentLine(fear)?.let { line ->
            val clickable = fear.state != FearState.DEFINED
            Text(
                line,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    .then(if (clickable) Modifier.clickable(onClick = onCenter) else Modifier),
                color = if (clickable) Palette.side(Side.PERSONALITY) else Palette.textMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun Sense(list: List<SenseLine>) {
    // groupBy keeps the order in which moves first appear, so headings follow the input order, and
    // the closing question uses the first move.
    val map = list.groupBy { it.move }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        map.forEach { (key, value) ->
            Text(key.title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp))
            TextPart(null, FalseSelfTexts.move(key))
            value.forEach { line ->
                CellHeading(senseLabel(line), sideNote(line))
                TextPart(null, FalseSelfTexts.sense(line))
            }
        }
        Ask(FalseSelfTexts.move(map.keys.first()))
    }
}

private fun senseLabel(s: SenseLine): String {
    val gate = s.gate
    val line = s.line
    val text = Content.line(s.gate, s.line)
    val suffix = text?.title?.let { " · $it" } ?: ""
    return "$gate.$line$suffix"
}

/**
 * More than one side counts as both; a single side other than PERSONALITY, or none, reads as
 * unconscious.
 */
private fun sideNote(s: SenseLine) =
    if (s.sides.size > 1) "сознательно и бессознательно"
    else if (s.sides.contains(Side.PERSONALITY)) "сознательно"
    else "бессознательно · уму почти не видно"

/**
 * Groups by move, keeps the part of the move title after "ум " and lists its lines with commas,
 * e.g. "<rest>: 10.3, 20.1".
 */
private fun List<SenseLine>.senseLayout() =
    groupBy { it.move }.entries.joinToString(" · ") { (key, value) ->
        key.title.substringAfter("ум ") + ": " + value.joinToString { "${it.gate}.${it.line}" }
    }

/**
 * getValue throws NoSuchElementException for a gate that is not a key of FEAR_NAME, so only fear
 * gates may be passed.
 */
fun fearLabel(g: Int) = "$g · страх ${FEAR_NAME.getValue(g)}"

/**
 * Each position reads "<prefix> · <phrase> <harmonic gates>"; layout() keeps only the part after
 * the first " · ".
 */
private fun posNote(g: Int, pos: FearPos): String {
    val list = FalseSelf.harmonics(g)
    return when (pos) {
        FearPos.CHANNEL -> "свой · вместе с ${list.joinToString()}"
        FearPos.HANGING -> "свой · без ${list.joinToString()}"
        FearPos.SLEEPING -> "спящие · ждут ${list.joinToString()}"
    }
}

/**
 * Returns null when no fear gates are absent. For a DEFINED center it is one sentence naming where
 * the fears are missing; otherwise the gates are split into personal and others.
 */
private fun absentLine(a: AwarenessFear): String? {
    if (a.absent.isEmpty()) return null
    val labels: (List<NotSelfGate>) -> String =
        { gates -> gates.joinToString { g -> fearLabel(g.gate).replace(" · страх ", " · ") } }
    if (a.state == FearState.DEFINED) {
        // getValue throws for any fear kind not among the three keys of NOT_IN.
        val value = NOT_IN.getValue(a.kind)
        val gates = labels(a.absent)
        return "Этих страхов $value нет: $gates. Если ум ведёт вас по ним — страх пришёл от людей рядом " +
            "или от неба, и звучит он тише, чем ваш."
    }
    val personal = a.absent.filter { it.personal }
    val others = a.absent.filter { !it.personal }
    // Slot 0 holds the personal part and slot 1 the others, so that order survives; filterNotNull
    // drops an empty group, and "; " joins only when both exist.
    val parts = arrayOfNulls<String>(2)
    parts[0] = if (personal.isNotEmpty()) "кажутся вашей проблемой — " + labels(personal) else null
    parts[1] = if (others.isNotEmpty()) "кажутся проблемой других — " + labels(others) else null
    return "Чужие страхи, которыми ум объясняет, почему держится: " +
        parts.filterNotNull().joinToString("; ") + ". О каждом — на странице центра ›"
}

/**
 * If harmonics(57) were [20], a DEFINED center with own gate 57 on CHANNEL and absent 28 and 32
 * gives "определённый центр · свои: 57 (вместе с 20) · нет: 28, 32"; empty lists show "нет" and
 * "—".
 */
private fun AwarenessFear.layout(): String {
    val kind = if (this.state == FearState.DEFINED) "определённый центр" else "открытый центр"
    val ownGates = own.joinToString { "${it.gate} (${posNote(it.gate, it.pos).substringAfter(" · ")})" }
        .ifEmpty { "нет" }
    val absentGates = absent.joinToString { it.gate.toString() }
    return kind + " · свои: " + ownGates + " · нет: " + absentGates.ifEmpty { "—" }
}

private val NOT_IN = mapOf(
    FearCenter.SPLEEN to "в вашем теле",
    FearCenter.SOLAR to "в ваших чувствах",
    FearCenter.AJNA to "в вашем уме",
)

/**
 * Each bridge way is a list of gates joined with " и ", and the ways are joined with " или ".
 */
private fun bridgesLine(f: FalseSelf): String? {
    if (f.bridgeWays.isEmpty()) {
        return null
    }
    val take = f.bridgeWays.take(BRIDGES_SHOWN)
    return "Ощущение цельности чаще всего приходит рядом с людьми, у которых есть ворота " +
        take.joinToString(" или ") { way -> way.joinToString(" и ") { gateLabel(it) } } +
        (if (f.bridgeWays.size > BRIDGES_SHOWN) " и не только" else "") + "."
}

/** Бодиграф в обратной раскладке; нажатие ведёт только на открытые центры. */
@Composable
private fun FalseSelfMap(view: ChartView, self: FalseSelf, onCenter: (Center) -> Unit) {
    val chart = view.chart
    // The map uses an INVERSE side mode of the same chart and is rebuilt only when the chart
    // changes.
    val graph = remember(chart) { FalseSelfGraph(ChartView(chart, SideMode.INVERSE), self) }
    // The set of open centers filters taps, so taps on other centers do nothing.
    val open = remember(self) { self.open.map { it.center }.toSet() }
    // Vertical padding is 24 / 4 = 6 dp.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 24.dp / 4), Alignment.TopCenter) {
        Bodygraph(
            graph,
            Modifier.size(minOf(maxWidth, Sizes.chartMax) * MAP_SHARE, minOf(maxWidth, Sizes.chartMax) * MAP_SHARE * 1.7460227f),
            { if (it in open) onCenter(it) },
        )
    }
    if (open.isNotEmpty()) {
        Text(
            hint(self),
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Picks the color sentence from being and seeing: both present gives the plural sentence, only
 * being the self sentence, neither none, and only seeing the world sentence.
 */
private fun hint(f: FalseSelf): String {
    return "Цифра — насколько глубоко центр входит в ваши решения: 1 — глубже всего. " +
        (
            when {
                f.being != null && f.seeing != null ->
                    "Цветом — центры, на которых держатся ваше представление о себе и картина мира вокруг. "

                f.being != null ->
                    "Цветом — центр, на котором держится ваше представление о себе. "

                f.seeing == null && f.being == null -> ""
                else ->
                    "Цветом — центр, через который ум видит мир вокруг. "
            }
        ) +
        "Нажмите на центр с цифрой."
}

@Composable
fun FalseSelfCenterPage(view: ChartView, center: Center, unlocked: Boolean = Account.unlocked) {
    val self = remember(view.chart) { FalseSelf.of(view.chart) }
    if (!unlocked) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ForSubscribers(FALSE_SELF_TAB)
        }
        return
    }
    val open = self.open
    // With no open centers the unlocked page shows nothing.
    if (open.isEmpty()) {
        return
    }
    // Linear search for the requested center; if it is not open, index stays -1 and
    // coerceAtLeast(0) opens the first tab.
    var index = -1
    for ((i, item) in open.withIndex()) {
        if (item.center == center) {
            index = i
            break
        }
    }
    val initialPage = index.coerceAtLeast(0)
    // Tab titles read "rank · name", in the same order as open, so page indices match open.
    val tabs = open.map { it.rank.toString() + " · " + Names.of(it.center) }
    TabPager(tabs, alwaysShowTabs = true, initialPage = initialPage) { page ->
        TocPage(10.dp) {
            GateGroups(open[page])
        }
    }
}

@Composable
internal fun GateGroups(center: OpenCenter) {
    // Groups appear in the order personal, transpersonal, receptor, and a group with no gates is
    // dropped.
    val pairs = listOf(
        GateKind.PERSONAL to
            center.notSelf.filter { it.personal }.map { it.gate },
        GateKind.TRANSPERSONAL to
            center.notSelf.filter { !it.personal }.map { it.gate },
        GateKind.RECEPTOR to center.receptors.map { it.gate },
    ).filter { pair -> pair.second.isNotEmpty() }

    for ((kind, gates) in pairs) {
        // The fold key includes the kind key and the center, so each center's groups keep their
        // own fold state.
        Fold(kind.title, "falseself-${kind.key} ${center.center}", 16, true, false) {
            for (gate in gates) {
                Fold(gateLabel(gate), "falseself-${kind.key}-$gate", 15, false, false) {
                    GateGroupDetail(gate, kind)
                }
            }
        }
    }
}

@Composable
private fun GateGroupDetail(gate: Int, kind: GateKind) {
    Text(gate.toString() + kind.key)
}

/**
 * Appends " центр" to every center name except SOLAR_PLEXUS, AJNA and G.
 */
fun centerTitle(c: Center): String =
    Names.of(c) + if (c == Center.SOLAR_PLEXUS || c == Center.AJNA || c == Center.G) "" else " центр"

/**
 * Cuts the Content title at the first ". " and drops a leading "Ворота "; a title "Ворота A. B"
 * gives "12 · A", and a missing title gives "12".
 */
private fun gateLabel(g: Int): String {
    val suffix = Content.gate(g)?.title
        ?.substringBefore(". ")
        ?.removePrefix("Ворота ")
        ?.let { " · $it" } ?: ""
    return "$g$suffix"
}
