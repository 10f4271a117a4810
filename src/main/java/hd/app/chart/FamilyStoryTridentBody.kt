package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

// The family's trident reading as body text.
@Composable
internal fun FamilyStoryTridentBody(p: PentaProfile) {
    // Text comes straight from PentaFamilyTexts, justified like the other family bodies.
    Body(key = PentaFamilyTexts.trident(p), includeTitle = true)
}
