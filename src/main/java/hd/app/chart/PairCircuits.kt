package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.CHANNELS
import hd.engine.Circuit
import hd.engine.CircuitGroup
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.Who
import kotlin.math.abs

/*
 * The circuit reports of the pair — what stands out in your couple,
 * who runs which theme, where the pair sparks.
 */

/** Circuits a gate carries: those of every channel touching it. */
private val GATE_CIRCUITS: Map<Int, List<Circuit>> = (1..64).associateWith { gate ->
    CHANNELS.filter { ch -> ch.a == gate || ch.b == gate }.map { it.circuit }.distinct()
}

/** The seven circuits in their canonic order, for stable rendering. */
private val ORDER = listOf(
    Circuit.KNOWING, Circuit.CENTERING, Circuit.INTEGRATION,
    Circuit.UNDERSTANDING, Circuit.SENSING, Circuit.EGO, Circuit.DEFENSE
)

private val GROUPS = listOf(CircuitGroup.TRIBAL, CircuitGroup.COLLECTIVE, CircuitGroup.INDIVIDUAL)

private val LABEL = mapOf(
    Circuit.KNOWING to "Знание",
    Circuit.CENTERING to "Центрирование",
    Circuit.INTEGRATION to "Интеграция",
    Circuit.UNDERSTANDING to "Понимание",
    Circuit.SENSING to "Ощущение",
    Circuit.EGO to "Эго",
    Circuit.DEFENSE to "Защита"
)

private val GROUP_THEMES = mapOf(
    CircuitGroup.TRIBAL to "Племенные темы",
    CircuitGroup.COLLECTIVE to "Коллективные темы",
    CircuitGroup.INDIVIDUAL to "Индивидуальные темы"
)

/** Adjectival form of each language id. */
private val LANG_WORD = mapOf(
    "tribal" to "племенной",
    "collective" to "коллективный",
    "individual" to "индивидуальный",
    "mixed" to "поровну"
)

private fun groupId(g: CircuitGroup) = g.name.lowercase()

private fun circuitId(c: Circuit) = c.name.lowercase()

/** Per-carrier circuit distribution for one side — the basis of [language]. */
private fun circuitWeights(activations: List<Activation>): Map<Circuit, Float> {
    // Every circuit starts at zero, so getValue below holds only while every circuit reached
    // through CHANNELS is listed in ORDER.
    val weights = ORDER.associateWith { 0f }.toMutableMap()
    for (a in activations) {
        val cs = GATE_CIRCUITS[a.gate].orEmpty()
        // Each gate splits one unit evenly among its circuits: a gate on channels of two circuits
        // adds 0.5 to each. A gate with no channel, or outside 1..64, adds nothing, so the
        // division never sees zero.
        for (c in cs) weights[c] = weights.getValue(c) + 1f / cs.size
    }
    return weights
}

/**
 * An individual's language is a *circuit group* — by the channels they define,
 * or, when that ties, by their carriers' circuit weights (max weight across
 * groups wins; a tie there too gives "mixed").
 */
fun language(d: Definition): String {
    val byGroup = d.definedChannels.groupingBy { it.circuit.group }.eachCount()
    val maxCount = byGroup.values.maxOrNull()
    // A null maxCount means no defined channels at all.
    val leadGroups = if (maxCount == null) {
        GROUPS // no defined channels: every group goes on to the weights
    } else {
        GROUPS.filter { byGroup[it] == maxCount }
    }
    if (leadGroups.size == 1) return groupId(leadGroups.first())
    val weights = circuitWeights(d.activations)
    val groupWeights = leadGroups.associateWith { g ->
        ORDER.filter { it.group == g }.sumOf { weights.getValue(it).toDouble() }
    }
    // max() throws on an empty map; this relies on leadGroups not being empty.
    val maxWeight = groupWeights.values.max()
    // The weights are float sums of fractions, so groups equal within 1e-6 count as tied.
    val lead = groupWeights.filterValues { abs(it - maxWeight) < 1e-6 }.keys
    return if (lead.size == 1) groupId(lead.first()) else "mixed"
}

@Composable
fun PairCircuits(composite: Composite, firstName: String, secondName: String, text: (Array<out String>) -> String?) {
    val defs = listOf(composite.first, composite.second)
    fun whoName(w: Who) = if (w == Who.FIRST) firstName else secondName

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // -- План тонов: the pair's leading circuit groups --
        val leadByGroup = GROUPS.associateWith { g ->
            composite.connections.count { it.channel.circuit.group == g }
        }
        // There are always three entries here, so max() cannot fail. The value is 0 when the pair
        // has no connections.
        val leadMax = leadByGroup.values.max()
        val leadGroups = leadByGroup.filterValues { it == leadMax }.keys
        // Sorting makes the key independent of GROUPS order, e.g. "collective+tribal".
        val leadId = leadGroups.map(::groupId).sorted()
        // A pair with no connections has no leading group to describe.
        if (leadMax > 0) {
            Heading("О чём ваша пара")
            text(arrayOf("circuits=pair", "group=${leadId.joinToString("+")}"))?.let { Markup(it) }
        }

        // -- Two languages: an info line about how the two are built --
        val langs = defs.map(::language)
        val (langA, langB) = langs
        // The pair paragraph already names both languages when the pair's
        // leading groups are exactly the two people's languages.
        val pairWordSaysIt = leadMax > 0 && setOf(langA, langB) == leadId.toSet()
        if (!pairWordSaysIt) {
            Heading("Два языка")
            // Sorting makes the key the same whichever person comes first: tribal with collective
            // gives "collective-tribal".
            text(arrayOf("circuits=people", "langs=${listOf(langA, langB).sorted().joinToString("-")}"))?.let {
                Markup(it)
            }
        }

        // -- Что появляется только вместе: circuits neither defines --
        Heading("Что появляется только вместе")
        // This holds the circuits defined by either person, not only the first.
        val ownCircuits = defs.flatMap { d -> d.definedChannels.map { it.circuit } }.toSet()
        val inPair = composite.connections.map { it.channel.circuit }.toSet()
        // Filtering ORDER keeps the essays in canonic order.
        val novel = ORDER.filter { it in inPair && it !in ownCircuits }
        if (novel.isEmpty()) {
            Muted("Все контуры вашей пары есть хотя бы у одного из вас по отдельности.")
        } else {
            // Each circuit label is followed by its essay.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                for (c in novel) {
                    Text(
                        LABEL.getValue(c),
                        color = Palette.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
                    )
                    text(arrayOf("circuits=new", "circuit=${circuitId(c)}"))?.let { Markup(it) }
                }
            }
        }

        // -- Кто задаёт тон: who leads each contoured circuit group --
        val contoured = composite.connections.filter {
            it.kind == ConnectionKind.COMPROMISE || it.kind == ConnectionKind.DOMINANCE
        }.groupBy { it.channel.circuit.group }
        // Connections without an owner are dropped. A group whose owners are all null gets an
        // empty set, which takes the "both" wording, so first() is never called on it.
        val leadings = contoured.mapValues { (_, conns) -> conns.mapNotNull { it.owner }.toSet() }
        // Each group's lead is shown as a collapsed fold.
        if (leadings.isNotEmpty()) {
            Heading("Кто задаёт тон")
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                // Iterating GROUPS keeps a fixed order instead of map order.
                for (g in GROUPS.filter { it in leadings }) {
                    val who = leadings.getValue(g)
                    val ownerWord = if (who.size == 1) "ведёт ${whoName(who.first())}" else "ведёте оба"
                    PairFold(title = "${GROUP_THEMES.getValue(g)} · $ownerWord", key = "circ-lead-$g") {
                        text(arrayOf("circuits=lead", "group=${groupId(g)}", "state=${if (who.size == 1) "one" else "both"}"))?.let { Markup(it) }
                    }
                }
            }
        }

        // -- Где искра: electromagnetic-active circuit groups --
        val em = composite.connections.filter { it.kind == ConnectionKind.ELECTROMAGNETIC }
        val emByGroup = em.groupingBy { it.channel.circuit.group }.eachCount()
        if (emByGroup.isNotEmpty()) {
            Heading("Где искра")
            // One spark paragraph per top group.
            val top = emByGroup.values.max()
            // Tied groups each get a paragraph, in GROUPS order.
            GROUPS.filter { emByGroup[it] == top }.forEach { g ->
                text(arrayOf("circuits=spark", "group=${groupId(g)}"))?.let { Markup(it) }
            }
        }
    }
}

@Composable
private fun Heading(title: String) {
    Text(
        title,
        color = Palette.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp)
    )
}

@Composable
private fun Muted(line: String) {
    Text(
        line,
        color = Palette.textMuted,
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
}
