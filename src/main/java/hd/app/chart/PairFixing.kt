package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Composite
import hd.engine.Definition
import hd.engine.FixingKind
import hd.engine.GainedFixing
import hd.engine.Names
import hd.engine.Who

/**
 * The pair fixings: for each person, a fold of the line sides the
 * partner fixes in them.
 *
 * Per person:
 * - a balance text picked by the gained-fixing counts
 *   (exalt >= 2x det → `balance=exaltation`;
 *   det >= 2x exalt → `balance=detriment`; otherwise `balance=even`);
 * - if `gained >= MANY` and the `balance=many` text exists →
 *   Markup(it);
 * - two kind lists: exaltation rows first, then detriment, ordered by
 *   own planet, gate and line;
 * - the `dir=got` / `dir=gave` texts of the sides present.
 *
 * Shown to subscribers only.
 *
 * @param first first seat's chart.
 * @param second second seat's chart.
 * @param firstName the display name of the first chart (for naming).
 * @param secondName the display name of the second chart (for naming).
 */
@Composable
fun PairFixings(
    first: Definition,
    second: Definition,
    firstName: String,
    secondName: String,
) {
    // Composite is rebuilt only when either chart changes, not on every recomposition.
    val composite = remember(first, second) { Composite(first, second) }
    val gained = composite.gainedFixings
    val subject = rememberSubject(SUBJECT)

    TocAlwaysShown()
    Column(modifier = Modifier.fillMaxWidth()) {
        if (!Account.unlocked) {
            ForSubscribers("Фиксации в паре")
        } else {
            for (who in Who.entries) {
                val roll = gained.filter { it.to == who }
                // For Who.FIRST, takerName is firstName and setterName is secondName; for SECOND
                // they swap. The rows are always the fixings gained by `who`.
                val takerName = if (who == Who.FIRST) firstName else secondName
                val setterName = if (who == Who.FIRST) secondName else firstName
                // Rows ordered by the person's own planet, then gate, then line.
                val sorted = roll.sortedWith(
                    compareBy<GainedFixing>({ planetOrder(it, composite) }, { it.gate }, { it.line })
                )
                // The kinds are split after sorting, so each list keeps the planet, gate and line
                // order.
                val up = sorted.filter { it.kind == FixingKind.EXALTATION }
                val down = sorted.filter { it.kind == FixingKind.DETRIMENT }
                // The key depends only on `who`, so each person's fold keeps its own state. Only
                // the first person's fold starts expanded.
                PairFold(
                    title = "$takerName — что включает в вас партнёр",
                    key = "fix-person-$who",
                    big = true,
                    initially = who == Who.FIRST,
                    divider = true,
                ) {
                    if (roll.isEmpty()) {
                        Text(
                            "$setterName не включает в партнёре новых сторон линий.",
                            color = Palette.text,
                            fontSize = 13.sp,
                        )
                        // This leaves the fold's content early, so an empty roll shows only this
                        // message.
                        return@PairFold
                    }
                    // Balance: plain qualifier selection.
                    val balance = when {
                        // roll is not empty here, so up and down are never both zero. Examples: 4
                        // up and 2 down gives exaltation, 0 up and 3 down gives detriment, 3 up
                        // and 2 down gives even.
                        up.size >= 2 * down.size -> "exaltation"
                        down.size >= 2 * up.size -> "detriment"
                        else -> "even"
                    }
                    pairText(subject, "balance=$balance")?.let { Markup(it) }
                    // MANY counts both kinds together. This text is shown in addition to the
                    // balance text, not instead of it.
                    if (roll.size >= MANY) pairText(subject, "balance=many")?.let { Markup(it) }
                    for ((label, rows) in listOf("Подъёмы" to up, "Падения" to down)) {
                        if (rows.isEmpty()) continue
                        Text(
                            "$label (${rows.size})",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Palette.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                        ) { rows.forEach { FixingRow(it, composite) { q -> pairText(subject, q) } } }
                    }
                    // Side texts for the kinds present, exaltation first.
                    val kinds = roll.map { it.kind }.distinct().sortedBy { it.ordinal }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        PairFold("$takerName — вам приносят", "fix-got-$who") {
                            for (k in kinds)
                                pairText(subject, "dir=got side=${sideId(k)}")?.let { Markup(it) }
                        }
                        PairFold("$setterName — вы приносите", "fix-gave-$who", divider = false) {
                            for (k in kinds)
                                pairText(subject, "dir=gave side=${sideId(k)}")?.let { Markup(it) }
                        }
                    }
                }
            }
        }
    }
}

/** A pair-text query: full view pinned onto context=pair. */
private fun pairText(subject: Map<String, String>, query: String = ""): String? {
    // The axes are sorted together with context=pair, so the order of words in the query does not
    // matter. For example, "side=exaltation dir=got" looks up "fixpair context=pair dir=got
    // side=exaltation view=full". An empty query looks up "fixpair context=pair view=full".
    val axes = query.split(' ').filter(String::isNotEmpty)
    return subject[listOf(SUBJECT)
        .plus((axes + "context=pair").sorted())
        .plus("view=full")
        .joinToString(" ")]
}

/** One gained fixing as a fold: line title, summary and its texts. */
@Composable
private fun FixingRow(
    g: GainedFixing,
    composite: Composite,
    text: (String) -> String?,
) {
    // The receiving person's own activations on this line.
    val own = ownActivations(g, composite)
    // Both sides of the line are fixed in the composite.
    val state = composite.fixings.stateOf(g.gate, g.line)
    val star = state.isBoth
    // Mutual: the partner gains the line that fixes this one, from this line.
    val hit = g.hit
    val mutual = composite.gainedFixings.any { h ->
        h.to != g.to && h.gate == hit.by.gate && h.line == hit.by.line &&
            h.hit.by.gate == g.gate && h.hit.by.line == g.line
    }
    // The title part of the line's record is the line's name in human form.
    val content = rememberSubject("gate.${g.gate}.${g.line}")
    // The key includes the side, so one line gained as both kinds gives two distinct folds.
    val side = sideId(g.kind)
    // Fallback order: the content title, then Content.line's title, then a generic label.
    val lineName = content["gate.${g.gate}.${g.line} part=title view=short"]
        ?: Content.line(g.gate, g.line)?.title
        ?: "Линия ${g.gate}.${g.line}"
    // In the summary, "обе стороны" takes precedence over "взаимно", but both case texts are still
    // shown below.
    PairFold(
        title = "$lineName",
        key = "fix-${g.to}-${g.gate}.${g.line}-$side",
        suffix = "${g.gate}.${g.line} ${if (g.kind == FixingKind.EXALTATION) "▲" else "▽"}" +
            " · ${own.joinToString(", ") { Names.of(it.planet) }}" +
            " · включает ${Names.of(g.hit.planet)}" +
            if (star) " · обе стороны" else if (mutual) " · взаимно" else "",
    ) {
        // Short impression first, then the full text.
        content["gate.${g.gate}.${g.line} fixing=$side view=short"]?.let {
            Text(it, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        content["gate.${g.gate}.${g.line} fixing=$side view=full"]?.let { Markup(it) }
        // Pair text for this line and side.
        text("line=${g.gate}.${g.line} side=$side")?.let {
            Text("В паре",
                modifier = Modifier.padding(top = 4.dp),
                color = Palette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Markup(it)
        }
        // The qualifiers of this row's case.
        if (star) text("case=star")?.let { Markup(it) }
        if (mutual) text("case=mutual")?.let { Markup(it) }
    }
}

/** The receiving person's activations on the fixing's line, in planet order. */
private fun ownActivations(g: GainedFixing, composite: Composite): List<Activation> {
    val taker =
        if (g.to == Who.FIRST) composite.first.activations
        else composite.second.activations
    return taker
        .filter { a -> a.gate == g.gate && a.line == g.line }
        .sortedBy { it.planet.ordinal }
}

/** Sort key: the lowest planet ordinal among the own activations, or
 *  Int.MAX_VALUE when there are none. */
private fun planetOrder(g: GainedFixing, composite: Composite): Int =
    ownActivations(g, composite).map { it.planet.ordinal }.minOrNull() ?: Int.MAX_VALUE

/** Text key of the fixing side. */
private fun sideId(kind: FixingKind): String =
    if (kind == FixingKind.EXALTATION) "exaltation" else "detriment"

/** Fixing count from which the `balance=many` text is shown. */
private const val MANY = 7

/** Text subject of the pair fixings. */
private const val SUBJECT = "fixpair"
