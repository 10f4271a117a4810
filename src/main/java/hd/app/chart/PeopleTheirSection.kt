/*
 * Lays out what the other person gets from you in three blocks: mind, body and fears. Strong mind
 * readings each get a heading and a text, while weaker ones share one summary heading. Body
 * readings are listed in full. Fears appear only where fearMirror yields a text. Each block shows
 * a fallback line when it has nothing to list, except the weaker-mind summary, which is simply
 * left out.
 */
package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.FearTouch
import hd.app.data.LitKind
import hd.app.data.MindReading
import hd.app.data.PeopleResonance
import hd.app.data.PeopleTexts
import hd.app.theme.Palette

@Composable
internal fun PeopleTheirSection(
    toThem: PeopleResonance,
    theirMind: List<Pair<MindReading, LitKind>>,
    theirLine: List<Pair<MindReading, LitKind>>,
    theirFears: List<FearTouch>
) {
    for (lead in PeopleTexts.lead(toThem, theirs = true)) TextPart(null, lead)
    Text("В уме", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp))
    if (theirMind.isEmpty()) TextPart(null, PeopleTexts.none(mind = true, theirs = true))
    // The kind is ignored because theirMind, as built in PeopleMirrorBlock, holds only COLOR
    // readings.
    for ((reading, _) in theirMind) {
        CellHeading(reading.cell.title, "загорается")
        TextPart(null, PeopleTexts.mind(reading, LitKind.COLOR, theirs = true))
    }
    // Titles are lowercased and joined, so readings titled "A" and "B" give the single line "a ·
    // b".
    if (theirLine.isNotEmpty())
        CellHeading("Откликается слабее", theirLine.joinToString(" · ") { it.first.cell.title.lowercase() })

    Text("В теле", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp))
    // The body block passes mind = false, unlike the mind block above.
    if (toThem.body.isEmpty()) TextPart(null, PeopleTexts.none(mind = false, theirs = true))
    for (reading in toThem.body) {
        CellHeading(reading.cell.title, "загорается")
        TextPart(null, PeopleTexts.body(reading, theirs = true))
    }

    Text("Страхи", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp))
    // A fear whose fearMirror result is null is dropped, and getValue throws if FEAR_HEAD has no
    // entry for the fear's kind.
    val theirFearLines = theirFears.mapNotNull { fear ->
        fearMirror(fear)?.let { FEAR_HEAD.getValue(fear.kind) to it }
    }
    // The check runs after filtering, so fears that all map to null still show this line.
    if (theirFearLines.isEmpty()) {
        Text("Страхов этого человека вы не включаете.", color = Palette.textMuted, fontSize = 13.sp,
            lineHeight = 18.sp)
    }
    for ((head, body) in theirFearLines) Fact(head, body)
}
