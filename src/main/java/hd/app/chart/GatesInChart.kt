/*
 * Lists a chart's gate activations in two collapsible sections, Personality first and then Design,
 * each built from the chart's activations for that side. A section's open state and toggle come
 * either from the table-of-contents heading, when LocalToc is present, or from saveable local
 * state. Inside a section, GateRow draws one clickable row per planet: tapping it builds a
 * GateRequest for onGate. The exception is the South and North Nodes, which share one row that
 * calls onRoad.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

/**
 * Гейты карты по сторонам: два раскрываемых блока — «Личность» и «Дизайн». Южный и Северный
 * узлы сводятся в одну строку, ведущую к «Дороге жизни» через [onRoad]; остальные строки
 * открывают гейт через [onGate].
 */
@Composable
fun GatesInChart(
    view: ChartView,
    onGate: (GateRequest) -> Unit,
    onRoad: () -> Unit = {},
    initiallyOpen: Boolean = false,
) {
        Column(Modifier.fillMaxWidth()) {
        // The order of this list fixes the order of the sections on screen.
        val entries = listOf(Side.PERSONALITY to "Личность", Side.DESIGN to "Дизайн")
        entries.forEachIndexed { i, (side, title) ->
            // С оглавлением — якорный заголовок раздела. Без него — раскрываемый блок,
            // состояние которого сохраняется (по умолчанию initiallyOpen).
            val h = if (LocalToc.current != null) tocHead("gates-${side.name.lowercase()}", title)
                    else {
                        // The key includes the side, so each section keeps its own saved open
                        // state.
                        val state = rememberSaveable("my-gates-$side") { mutableStateOf(initiallyOpen) }
                        TocHead("my-gates-$side", false, state.value, { state.value = !state.value }, Modifier, null)
                    }
            val expanded = h.open
            // The divider is drawn only between sections, never above the first one.
            if (i > 0) HorizontalDivider(color = Palette.outline)
            // The arguments come from the heading h, so the chevron, its toggle and its anchor
            // stay in step with the TOC heading or with the local state.
            Chevroned(title, expanded, h.toggle, h.anchor, 15, false, shape = h.shape)
            // АНИМИРОВАННОЕ раскрытие раздела.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(animationSpec = tween(200)),
                exit = shrinkVertically(animationSpec = tween(160)),
            ) {
                Column(Modifier.padding(bottom = 6.dp)) { TocBody(h) {
                // filter keeps the chart's own order, so rows follow the order of the activations
                // list.
                val all = view.chart.activations.filter { it.side == side }
                // The South Node is looked up first so that it can join the North Node's row,
                // whatever its position in the list.
                val sNode = all.firstOrNull { it.planet == Planet.SOUTH_NODE }
                for (a in all) {
                    when (a.planet) {
                        // listOfNotNull drops a missing South Node, leaving only the North Node in
                        // the row.
                        Planet.NORTH_NODE -> GateRow(
                            listOfNotNull(sNode, a).map { it.planet },
                            "Южный и Северный узлы", listOfNotNull(sNode, a),
                            Modifier.tabLink("Дорога жизни"),
                            onRoad,
                        )
                        // The South Node gets no row of its own. It appears only inside the North
                        // Node row, so it is never shown twice.
                        Planet.SOUTH_NODE -> Unit
                        else -> GateRow(
                            listOf(a.planet), Names.of(a.planet), listOf(a),
                            Modifier.gateLink(a.planet, a.side),
                        ) {
                            // The request carries the whole view along with this activation's
                            // gate, line, planet and side.
                            onGate(
                                GateRequest(
                                view = view,
                                gate = a.gate,
                                line = a.line,
                                planet = a.planet,
                                side = a.side,
                                )
                            )
                        }
                    }
                }
                } }
            }
        }
    }
}

@Composable
private fun GateRow(planets: List<Planet>, label: String, activations: List<Activation>, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 4.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the trailing arrow does not use.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One mark is drawn per planet, so the node row shows two marks and every other
                // row shows one.
                planets.forEach { PlanetMark(it, Palette.textMuted, Modifier.padding(end = 4.dp).size(12.dp)) }
                Text(
                    text = label,
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                )
            }
            activations.forEach { activation ->
                val shortName = Content.gate(activation.gate)?.title?.substringBefore(". ")?.let { " $it" }.orEmpty()
                Text(
                    text = "${activation.gate}.${activation.line}$shortName",
                    modifier = Modifier.padding(top = 1.dp),
                    color = Palette.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 17.sp,
                )
            }
        }
        // The arrow has a null content description, so it carries no separate label for
        // accessibility.
        Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), Palette.textMuted)
    }
}
