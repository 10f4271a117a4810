/*
 * Renders the dream areas of a chart as Compose UI, going from area to gate to line. DreamAreasTab
 * shows every area as a fold, and DreamAreaTab shows one area under a heading; both hand the area
 * to DreamAreaBody. DreamAreaBody lists the activated gates, and DreamGate groups each gate's
 * activations into DreamLine rows. Text comes from rememberSubject lookups whose keys are built
 * from the area slug, gate number and line number. Gate text is shown only when Account.unlocked
 * is true.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.app.theme.glyph
import hd.engine.Activation
import hd.engine.DREAM_AREA_GATES
import hd.engine.DreamArea
import hd.engine.DreamChart
import hd.engine.Side

/** Key slug of an area (slug after `dream.area.` in the subject id). */
private val AREA_KEY = mapOf(
        DreamArea.LIGHT_FIELD to "light",
        DreamArea.DEMON_REALM to "demon",
        DreamArea.EARTH_PLANE to "earth",
)

/** Area name (slot heading). */
val AREA_TITLE: LinkedHashMap<DreamArea, String> = linkedMapOf(
        DreamArea.LIGHT_FIELD to "Поле Света",
        DreamArea.DEMON_REALM to "Царство Демонов",
        DreamArea.EARTH_PLANE to "Земной план",
)

/** Gate display names. */
private val GATE_KEY = mapOf(
        62 to "Любовь", 20 to "Зрение", 57 to "Настройка", 8 to "Тьма",
        1 to "Радость", 19 to "Среды", 53 to "Полёт", 42 to "Умирание",
        38 to "Агрессия", 28 to "Страх", 12 to "Мутация", 27 to "Жажда",
        50 to "Секс", 5 to "Время", 15 to "Хаос",
)

/** Line display names. */
private val LINE_KEY = mapOf(
        1 to "Тайны", 2 to "Обладание", 3 to "Смятение", 4 to "Одержимость",
        5 to "Фантазия", 6 to "Видение",
)

/**
 * Dream areas: three folds in fixed order, each listing its activated gates.
 */
@Composable
fun DreamAreasTab(dream: DreamChart) {
    TocAlwaysShown() // three root areas — always shown
    Column(Modifier.fillMaxWidth()) {
        // AREA_TITLE is a LinkedHashMap, so the folds always come out in insertion order: light,
        // demon, earth.
        for ((area, name) in AREA_TITLE) {
            // getValue throws if byArea has no entry for an area, so the definition must hold a
            // list, possibly empty, for all three areas.
            val acts = dream.definition.byArea.getValue(area)
            // This counts distinct gates, not activations. For example, activations 62.3, 62.5 and
            // 20.1 give a count of 2 and the heading "Поле Света (2)".
            val gateCount = acts.map { it.gate }.distinct().size
            PairFold("$name ($gateCount)", "dream-area-${AREA_KEY.getValue(area)}",
                    big = true,
            ) {
                DreamAreaBody(dream, area)
            }
        }
    }
}

/** Single leaf area tab: heading + gates. */
@Composable
fun DreamAreaTab(chart: DreamChart, area: DreamArea) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            AREA_TITLE.getValue(area),
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        DreamAreaBody(chart, area)
    }
}

@Composable
private fun DreamAreaBody(chart: DreamChart, area: DreamArea) {
    // The same slug builds every subject key for this area, for example "dream.area.light
    // part=intro view=full".
    val key = AREA_KEY.getValue(area)
    val acts = chart.definition.byArea.getValue(area)
    val s = rememberSubject("dream.area.$key")

    // The intro is drawn even when the area has no activations. A missing key draws nothing.
    s["dream.area.$key part=intro view=full"]?.let { Markup(it) }

    // When the area is empty, only the empty-state text appears and no gate list is built.
    if (acts.isEmpty()) {
        s["dream.area.$key part=empty view=full"]?.let { Markup(it, Palette.textMuted) }
        return
    }

    val subscribed = Account.unlocked
    // Order from DREAM_AREA_GATES; only gates with activations.
    val groups = DREAM_AREA_GATES.getValue(area).filter { g -> acts.any { it.gate == g } }
    Column(Modifier.fillMaxWidth()) {
        for ((i, gate) in groups.withIndex()) {
            val gateActs = acts.filter { it.gate == gate }
            val lines = gateActs.map { "${it.gate}.${it.line}" }.distinct().joinToString(" · ")
            // GATE_KEY.getValue throws for a gate missing from the name table. The divider is left
            // out only after the last gate.
            PairFold("$gate · ${GATE_KEY.getValue(gate)}", "dream-gate-$gate",
                    suffix = lines,
                    divider = i != groups.lastIndex) {
                if (subscribed) {
                    DreamGate(gate, gateActs)
                } else {
                    // Non-subscribers see a stub instead of the text.
                    ForSubscribers("Описание ворот $gate")
                }
            }
        }
    }
}

@Composable
private fun DreamGate(gate: Int, acts: List<Activation>) {
    // If the subject has no full text, only the line rows are drawn.
    val text = rememberSubject("dream.gate.$gate")["dream.gate.$gate part=full view=full"]
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        text?.let { Markup(it) }
        // Group lines: by side ordinal, then line number.
        val byLine = acts.groupBy { it.line to it.side }
        for ((lineSide, lacts) in byLine.toSortedMap(compareBy({ it.second.ordinal }, { it.first }))) {
            DreamLine(gate, lineSide.first, lineSide.second, lacts)
        }
    }
}

@Composable
private fun DreamLine(gate: Int, line: Int, side: Side, acts: List<Activation>) {
    // Every side other than PERSONALITY reads the "scape" part of the line text.
    val sub = if (side == Side.PERSONALITY) "persona" else "scape"
    val text = rememberSubject("dream.line.$line")["dream.line.$line part=$sub view=full"]
    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Compact row: planet glyphs in their side colour + gate.line + line name + side‑word.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // One glyph is drawn per activation, in list order, followed by a 2dp gap.
            for (a in acts) {
                // Planet icon in side colour; text glyph fallback.
                val picture = PlanetIcons.painter(a.planet)
                // When PlanetIcons has no painter for the planet, a text glyph in the same side
                // colour stands in for it.
                if (picture != null) {
                    Icon(picture, contentDescription = null,
                            modifier = Modifier.planetPicture(a.planet, Palette.sideIcon(a.side)).size(Sizes.glyph),
                            tint = Palette.sideIcon(a.side))
                } else {
                    Text(glyph(a.planet), modifier = Modifier.planetPicture(a.planet, Palette.sideIcon(a.side)),
                            color = Palette.sideIcon(a.side), fontSize = 14.sp)
                }
                Spacer(Modifier.width(2.dp))
            }
            Spacer(Modifier.width(4.dp))
            Text(
                text = "$gate.$line",
                color = Palette.side(side),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            val sideWord = if (side == Side.PERSONALITY) "вы во сне" else "мир сна"
            Text(
                "  ${LINE_KEY.getValue(line)} · $sideWord",
                color = Palette.textMuted, fontSize = 13.sp,
            )
        }
        // The line's side-specific description goes under the compact row. Nothing is drawn when
        // the key is missing.
        text?.let { Markup(it) }
    }
}
