/*
 * Shows the closer notes for the user's other charts, or a fallback note when there are none, then
 * always the shared cards text.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts
import hd.engine.Chart

internal class WorkStoryClosersContent(
    private val profile: PentaProfile,
    private val others: List<Pair<String, Chart>>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // closersNote gets the profile, the named charts, the WORK_WEIGHT ordering and workPlain
        // as a function reference, and each string it returns becomes one PentaNote.
        val notes = closersNote(profile, others, PentaProfile.WORK_WEIGHT, ::workPlain)
        if (notes.isEmpty()) PentaNote("Среди ваших карт нет никого с недостающими полями.")
        else notes.forEach { PentaNote(it) }
        Body(PentaWorkTexts.cards, includeTitle = true)
    }
}
