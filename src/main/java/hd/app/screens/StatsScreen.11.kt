package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.LineTrend
import hd.app.chart.TrendSeries
import hd.app.data.GlobalStats
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Names

/**
 * Срез контента: тренды ПО ГОДАМ — как меняется состав данных во времени
 * (типы, определённость, центры, переменные).
 */
@Composable private fun SliceContent(range: IntRange) {
    // Cached per range, so stats are reloaded only when the range changes. Years whose stats fail
    // to load (null) are dropped, so every series below has exactly one value per entry of years.
    val byYear = remember(range) {
        // The filter keeps the order of STATS_YEARS, which becomes the order along the x axis.
        STATS_YEARS.filter { it in range }
            .mapNotNull { y -> GlobalStats.load(y)?.let { y to it } }
    }
    // Derived from the same byYear as every series' values, so the indexes of years and values
    // line up.
    val years = byYear.map { it.first }
    val colors = Palette.chartColors
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Text(
            "\u0414\u043e\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0433\u043e\u0434\u0430, \u0430 \u043d\u0435 \u0434\u043e\u043b\u044f \u043b\u044e\u0434\u0435\u0439.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        TrendBlock("\u0422\u0438\u043f\u044b", false) {
            sliceContentTypes(years, colors,
            byYear)
        }
        TrendBlock("\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u043e\u0441\u0442\u044c", false) {
            LineTrend(
                years,
                sliceContentSeries(byYear, "definitions", definitionOrder(colors),
                { definitionShort(it) }),
            )
        }
        TrendBlock("\u0426\u0435\u043d\u0442\u0440\u044b \u2014 \u0434\u043e\u043b\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438, \u043a\u043e\u0433\u0434\u0430 \u0446\u0435\u043d\u0442\u0440 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d", true) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // One single-series chart per Center entry. Each reads colors[0], so the palette
                // must not be empty.
                Center.entries.forEach { c ->
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(Names.of(c), color = Palette.text, fontSize = 12.sp)
                        LineTrend(
                            years,
                            listOf(TrendSeries(
                                label = Names.of(c), color = colors[0],
                                values = byYear.map { sliceContentShare(it.second, "centers", c.name) },
                            )),
                            height = 110.dp,
                        )
                    }
                }
            }
        }
        TrendBlock("\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0435", true) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                VARIABLE_CODES.forEach { code ->
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            buildAnnotatedString {
                                // Each code must contain a space. A code with no space throws
                                // here, and anything after a second space is dropped.
                                val (d, r) = code.split(" ")
                                withStyle(SpanStyle(color = Palette.design)) { append(d) }
                                append(" \u00b7 $r")
                            },
                            color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                        LineTrend(
                            years,
                            listOf(TrendSeries(
                                label = code, color = colors[0],
                                values = byYear.map { sliceContentShare(it.second, "variables", code) },
                            )),
                            height = 110.dp,
                        )
                    }
                }
            }
        }
    }
}

private val VARIABLE_CODES: List<String> = emptyList()
