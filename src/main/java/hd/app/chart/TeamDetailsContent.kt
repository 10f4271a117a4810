/*
 * Shows the Team group profile as a fixed run of labelled Fact rows, all read from one
 * GroupProfile; lists are comma-joined and empty ones read as none or nothing.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.GroupProfile
import hd.engine.Names

/** Раскрывашки группы «Команда»: тип, место в группе, ворота, опоры, линии, открытые центры, определённое вне группы, эмоции, эго. */
class TeamDetailsContent(private val profile: GroupProfile) {
    @Composable fun Content() {
        Fact("Тип", Names.of(profile.chart.type))
        Fact("Место в группе", PLACE_NAMES.getValue(profile.place))

        val gatesText = if (profile.gates.isEmpty()) "нет"
        else profile.gates.joinToString { "$it · ${TEAM_GATES.getValue(it).lowercase()}" }
        Fact("Ваши ворота группы", gatesText)

        Fact("Опоры", fieldsSummary(profile))

        val linesText = if (profile.lines.isEmpty()) "нет"
        else profile.lines.joinToString { "$it · ${LINE_NAMES.getValue(it)}" }
        Fact("Сильная линия", linesText)

        val openCentersText = if (profile.openCenters.isEmpty()) "нет"
        else profile.openCenters.joinToString { Names.of(it).lowercase() }
        Fact("Открытые центры", openCentersText)

        val outsideText = if (profile.outside.isEmpty()) "ничего"
        else profile.outside.joinToString { Names.of(it).lowercase() }
        Fact("Определено вне группы", outsideText)

        Fact("Эмоции", if (profile.emotional) "определены" else "открыты")
        Fact("Эго", if (profile.egoDefined) "определено" else "открыто")
    }
}
