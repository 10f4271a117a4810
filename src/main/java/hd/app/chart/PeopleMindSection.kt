/*
 * Renders the personality-side mind section. It shows the lead texts after the first, then a
 * personality grid whose taps open the tapped planet on Side.PERSONALITY. After that it gives a
 * heading and text for each mind reading in toMe, or a "none" text when there are none.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import hd.app.data.ChartView
import hd.app.data.LitKind
import hd.app.data.PeopleResonance
import hd.app.data.PeopleTexts
import hd.app.data.TextKey
import hd.engine.Planet
import hd.engine.Side

@Composable
internal fun PeopleMindSection(
    leads: List<TextKey>,
    view: ChartView,
    shared: Map<Planet, LitKind>,
    open: (Side, Planet) -> Unit,
    toMe: PeopleResonance
) {
    // With zero or one lead, nothing is rendered here.
    for (lead in leads.drop(1)) TextPart(null, lead)
    // Keyed on open, so Grid receives the same lambda across recompositions until open changes.
    val openPersonality = remember(open) { { planet: Planet -> open(Side.PERSONALITY, planet) } }
    Grid(view, Side.PERSONALITY, shared, openPersonality)
    if (toMe.mind.isEmpty()) TextPart(null, PeopleTexts.none(mind = true))
    for ((reading, kind) in toMe.mind) {
        // A COLOR reading is labelled "загорается", and every other kind gets "откликается
        // слабее".
        CellHeading(
            reading.cell.title,
            if (kind == LitKind.COLOR) "загорается" else "откликается слабее"
        )
        TextPart(null, PeopleTexts.mind(reading, kind))
    }
}
