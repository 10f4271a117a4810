package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile
import hd.engine.Chart

// which of the other charts would close the family's open fields; no note when none would.
@Composable
internal fun FamilyStoryGuestNote(p: PentaProfile, others: List<Pair<String, Chart>>) {
    // getValue throws for a field missing from FIELD_PLAIN. An empty list becomes null, giving no
    // note, though the body still shows.
    val gaps = closersNote(p, others, PentaProfile.FAMILY_WEIGHT) { n -> FIELD_PLAIN.getValue(n) }
        .takeIf { it.isNotEmpty() }
    gaps?.let { PentaNote("Из ваших карт закрыли бы: " + it.joinToString(" · ")) }
    Body(key = PentaFamilyTexts.guest, includeTitle = true)
}
