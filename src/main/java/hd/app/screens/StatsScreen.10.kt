package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.VariableShareGrid
import hd.app.data.Content
import hd.app.data.GlobalStats
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Center
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Names

@Composable
private fun YearContent(year: Int) {
    // The stats load once per year and reload only when the year changes, not on every
    // recomposition.
    val stats = remember(year) { GlobalStats.load(year) }
    // When a year has no stats, only the message is shown and the return skips the charts.
    if (stats == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Статистики за $year год нет", color = Palette.textMuted)
        }
        return
    }
    val colors = Palette.chartColors
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Shares measure time within the year, not people, so they differ from population shares.
        Text(
            "Доля времени года, а не доля людей: рождения по часам суток распределены неравномерно.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp
        )
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                "Вариаций карт: ${number(stats.distinct)}",
                color = Palette.text, fontSize = 13.sp, lineHeight = 17.sp
            )
            Text(
                "Линии, цвета, тоны и базы не считаются — только ворота.",
                color = Palette.textMuted, fontSize = 10.sp, lineHeight = 13.sp
            )
        }
        StatsDonut(
            "Типы", stats.section("types"), stats.charts, typeOrder(colors),
            remember { { it: HdType -> Names.of(it) } })
        StatsDonut(
            "Авторитеты", stats.section("authorities"), stats.charts, authorityOrder(colors),
            remember { { it: Authority -> Names.of(it) } })
        StatsDonut(
            "Определённость", stats.section("definitions"), stats.charts, definitionOrder(colors),
            remember { { it: DefinitionKind -> definitionName(it) } })
        // Center.valueOf throws IllegalArgumentException if a section key is not a Center constant
        // name, so keys must match the enum exactly.
        Section("Центры — доля времени, когда центр определён",
            stats.section("centers"), stats.charts, remember { { p: String -> Names.of(Center.valueOf(p)) } })
        // Channel key followed by its name when the content knows it, otherwise the bare key.
        Section("Каналы — доля времени, когда канал замкнут",
            stats.section("channels"), stats.charts,
            remember { { p: String -> Content.channel(p)?.let { "$p ${it.name}" } ?: p } })
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Переменные", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider(color = Palette.outline)
            val variables = stats.section("variables")
            // Missing variable codes count as zero, and a zero chart total yields 0 instead of NaN
            // from 0/0. For example, 250 of 1000 charts gives 0.25.
            val share = remember(stats, variables) {
                { code: String ->
                    if (stats.charts == 0L) 0f
                    else (variables[code] ?: 0L).toFloat() / stats.charts
                }
            }
            VariableShareGrid(share)
        }
    }
}
