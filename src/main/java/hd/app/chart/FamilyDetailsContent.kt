/*
 * Shows the Family group profile as a fixed run of labelled Fact rows, each value read from the
 * one GroupProfile; empty lists fall back to a word for none.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.GroupProfile
import hd.engine.Names

/** Раскрывашки группы «Семья»: тип, место в группе, ворота, опоры, определённое вне группы, эмоции, авторитет. */
class FamilyDetailsContent(private val profile: GroupProfile) {
    @Composable fun Content() {
        Fact("Тип", Names.of(profile.chart.type))
        Fact("Место в группе", PLACE_NAMES.getValue(profile.place))

        // Each gate reads as the gate itself, a middle dot and its lowercased FAMILY_GATES name,
        // comma-joined; getValue throws for a gate missing from that map.
        val gatesText = if (profile.gates.isEmpty()) "нет"
        else profile.gates.joinToString { "$it · ${FAMILY_GATES.getValue(it).lowercase()}" }
        Fact("Ваши ворота группы", gatesText)

        Fact("Опоры", fieldsSummary(profile))

        val outsideText = if (profile.outside.isEmpty()) "ничего"
        else profile.outside.joinToString { Names.of(it).lowercase() }
        Fact("Определено вне группы", outsideText)

        Fact("Эмоции", if (profile.emotional) "определены — волна идёт от вас"
        else "открыты — вы впитываете чужую волну")
        Fact("Авторитет", Names.of(profile.chart.authority))
    }
}
