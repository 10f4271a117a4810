package hd.app.chart

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Center
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Высота строки с подписью года. */
private val YEAR_ROW: Dp = 16.dp

// Чтение и запись состояний выбранной недели и флага сезона.
private fun selectedWeek(state: MutableState<Int?>): Int? = state.value
private fun seasonFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSeasonFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// JSON-объект центра: имя «n», цвет «c», отрезки «s» (с прозрачностью)
// и, если они есть, отрезки «j».
private fun JsonObjectBuilder.putCenterTrack(
    center: Center,
    extraBars: List<YearBar>,
    seasonBars: List<YearBar>,
) {
    put("n", transitCenterName(center))
    put("c", hex(transitCenterColor(center)))
    putJsonArray("s") {
        for (bar in seasonBars) {
            // Each season bar is a three-element array of start, end and alpha. Extra bars carry
            // only start and end.
            addJsonArray {
                add(frac(bar.a))
                add(frac(bar.b))
                add(bar.alpha)
            }
        }
    }
    // Unlike "s", which is always written even when empty, "j" is left out when there are no extra
    // bars.
    if (extraBars.isNotEmpty()) {
        putJsonArray("j") {
            for (bar in extraBars) {
                addJsonArray {
                    add(frac(bar.a))
                    add(frac(bar.b))
                }
            }
        }
    }
}

// Тап по полосе года: выбрать неделю под точкой или снять выбор, если она уже выбрана.
// Флаг сезона ставится, только если у выбранной недели есть подходящий сезон.
private fun selectWeekAt(
    plot: YearPlot,
    year: Seasons.Year,
    isSeasonActive: (Seasons.Pattern) -> Boolean,
    selectedWeekState: MutableState<Int?>,
    seasonFlagState: MutableState<Boolean>,
    x: Double,
) {
    val instant = plot.instant(x)
    // Weeks are half-open [start, end), so an instant on a boundary belongs to the later week. A
    // tap outside every week returns with both states untouched.
    val index = year.weeks
        .indexOfFirst { instant >= it.start && instant < it.end }
        .takeIf { it >= 0 } ?: return
    // Tapping the already selected week clears the selection; any other week replaces it.
    setSelectedWeek(selectedWeekState, if (selectedWeek(selectedWeekState) != index) index else null)
    // The selection is read back after the toggle, so deselecting always clears the season flag
    // too.
    setSeasonFlag(
        seasonFlagState,
        selectedWeek(selectedWeekState) != null && year.weeks[index].season?.let(isSeasonActive) == true,
    )
}

// Шаринг года: строки сезонов и смен типа, первые строки текстов берутся из словарей.
private fun shareYear(
    year: Seasons.Year,
    zone: ZoneId,
    chart: Chart,
    now: Instant,
    share: (String, String, @Composable () -> Unit) -> Unit,
    accentTexts: Map<String, String>,
    changeTexts: Map<String, String>,
) {
    val seasonLines = shareSeasons(year.seasons, zone) { p ->
        firstLine(accentTexts[seasonAccentKey(p.main, chart.type)])
    }
    // A type with no change key gives null instead of a dictionary lookup.
    val typeLines = shareTypes(chart, year, now, zone) { t ->
        seasonChangeKey(chart.type, t)?.let { firstLine(changeTexts[it]) }
    }
    share(
        "Мой год",
        "Мой год по дизайну человека. Свои сезоны можно посмотреть на seasons.example",
    ) {
        SeasonsShareCard(chart, year, now, zone, seasonLines, typeLines)
    }
}

@Composable
private fun YearLabel(text: String) {
    Box(
        modifier = Modifier.height(YEAR_ROW),
        contentAlignment = Alignment.CenterStart,
    ) {
        // One unwrapped line keeps the label inside the fixed YEAR_ROW height.
        Text(
            text = text,
            color = Palette.text,
            fontSize = 11.sp,
            softWrap = false,
            maxLines = 1,
            style = centered,
        )
    }
}
