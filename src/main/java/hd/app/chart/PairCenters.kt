/*
 * Sorts every center into a group for a couple, based on where each partner's definition has it
 * defined, and renders each group as collapsible folds of texts. PairCentersTab merges both
 * partners' activations into one pair definition. It then splits the centers into conditioning,
 * both-defined, jointly-defined and open-in-both lists. PairGroup wraps one list in a counted
 * fold. PairText looks up intro and full texts from the subject map through pairTextPart and shows
 * the full part only when Account.unlocked is set.
 */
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
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Definition
import hd.engine.Names

// Разделы, которые вырезаются из полного текста сторон «open» и «defined».
private val CUT = setOf("В отношениях", "Претензии")

/**
 * Вкладка центров пары: окна, открытые у обоих, голос пары и группы
 * «Обусловливание», «Оба определены», «Определяются вместе».
 * [initiallyReading] — центр, раскрытый сразу.
 */
@Composable
fun PairCentersTab(
    first: Definition,
    second: Definition,
    firstName: String,
    secondName: String,
    initiallyReading: Center? = null,
    gardenRest: Boolean = initiallyReading == null,
) {
    // Summing both activation lists can define centers that neither partner defines alone; the
    // result is remembered per pair of definitions.
    val pair = remember(first, second) { Definition(first.activations + second.activations) }
    // «Обусловливание» — центр определён у одного участника и открыт у другого.
    val conditioning = Center.entries.filter { one(first, it) != one(second, it) }
    // The lists conditioning, both, joint and open split Center.entries with no overlap: differing
    // status, both defined, and then the both-open case divided by the pair definition.
    val both = Center.entries.filter { one(first, it) && one(second, it) }
    val undefinedByBoth = Center.entries
        .filter { !one(first, it) && !one(second, it) }
    // Открытые у обоих, но определённые в сумме активаций пары.
    val joint = undefinedByBoth.filter { it in pair.definedCenters }
    val open = undefinedByBoth.filterNot { it in joint.toSet() }
    TocAlwaysShown()
    Column(Modifier.fillMaxWidth()) {
        PairRhyme(first, second, gardenRest) {
            // Open-in-both centers go into PairRhyme's content, and the heading appears only if at
            // least one exists.
            if (open.isNotEmpty()) {
                Text(
                    "Ваши окна", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Column(Modifier.fillMaxWidth()) {
                    // A divider follows every item except the last.
                    open.forEachIndexed { index, center ->
                        PairFold(
                            Names.of(center), "center-${subjectId(center)}",
                            initially = center == initiallyReading, divider = index != open.lastIndex,
                        ) { PairText(center, "none") }
                    }
                }
            }
        }
        PairFold("Голос пары", "pair-voice", true) {
            PairVoice(first, second, firstName, secondName)
        }
        PairGroup("Обусловливание", "pair-conditioning", conditioning, initiallyReading) { center ->
            // Сторона «открыт» — тот, у кого центр пуст.
            val (openSide, openDefinition, definedSide) =
                if (one(first, center)) Triple(secondName, second, firstName) else Triple(firstName, first, secondName)
            // The extra "empty" text is added only when the open partner has this center
            // completely open.
            PairText(center, "open", openSide, center in openDefinition.completelyOpenCenters)
            PairText(center, "defined", definedSide)
        }
        PairGroup("Оба определены", "pair-both", both, initiallyReading) { PairText(it, "both") }
        PairGroup("Определяются вместе", "pair-joint", joint, initiallyReading) { PairText(it, "empty") }
    }
}

private fun one(definition: Definition, center: Center): Boolean =
    center in definition.definedCenters

@Composable
private fun PairGroup(
    title: String,
    key: String,
    centers: List<Center>,
    initiallyReading: Center?,
    text: @Composable (Center) -> Unit,
) {
    // An empty group renders nothing at all, not even its header.
    if (centers.isEmpty()) return
    // The title carries the count, so three centers give "Оба определены (3)". The group starts
    // expanded when initiallyReading belongs to it.
    PairFold("$title (${centers.size})", key, true, initially = initiallyReading in centers) {
        centers.forEachIndexed { index, center ->
            PairFold(
                Names.of(center), "center-${subjectId(center)}",
                initially = center == initiallyReading, divider = index != centers.lastIndex,
            ) { text(center) }
        }
    }
}

/** Текст центра для пары: вводная часть стороны [mode] (и «empty», если [full]) под заголовком
 *  [openSide]; полный текст — только подписчикам. */
@Composable
private fun PairText(center: Center, mode: String, openSide: String? = null, full: Boolean = false) {
    val subject = subjectId(center)
    val map = rememberSubject("center.$subject")
    // Intro texts come in the order mode, then "empty". Missing keys are dropped.
    val parts = (if (full) listOf(mode, "empty") else listOf(mode)).mapNotNull {
        pairTextPart(map, subject, it, "intro")
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (openSide != null) {
            Text(
                openSide, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // If no intro text exists, the full text and the subscriber notice are skipped as well, so
        // only the optional side header is shown.
        if (parts.isNotEmpty()) {
            for (part in parts) Markup(part)
            val fullParts = (if (full) listOf(mode, "empty") else listOf(mode))
                .mapNotNull { pairTextPart(map, subject, it, "full") }
                .map { if (mode == "open" || mode == "defined") withoutSections(it, CUT) else it }
            // Without an unlocked account, a subscribers-only notice replaces all the full parts.
            if (!Account.unlocked) {
                ForSubscribers("Подробное описание")
            } else fullParts.forEach { Markup(it) }
        }
    }
}

/**
 * For side "open" and part "intro", the key reads "center.", then the subject, then " context=pair
 * part=intro side=open view=full".
 */
private fun pairTextPart(map: Map<String, String>, subject: String, view: String, part: String): String? =
    map["center.$subject context=pair part=$part side=$view view=full"]
