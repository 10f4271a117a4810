package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

// The family's trident reading as body text.
@Composable
private fun FamilyStoryTridentBody(p: PentaProfile) {
    // Text comes straight from PentaFamilyTexts, justified like the other family bodies.
    Body(what = PentaFamilyTexts.trident(p), justify = true)
}
