package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Composable
private fun SeasonsYear(
    chart: Chart,
    year: Seasons.Year,
    now: Instant,
    zone: ZoneId,
    single: (Seasons.Pattern) -> Boolean,
) {
    // The plot is built before any state is remembered, so an empty plot returns early and leaves
    // no saved pick behind.
    val plot = yearPlot(chart, year, now, zone)
    if (plot.empty) return
    // Keyed on year.from, so the picked week survives recreation but resets when a different year
    // is shown. showDetail uses plain remember and is not restored.
    var picked by rememberSaveable(year.from) { mutableStateOf<Int?>(null) }
    var showDetail by remember { mutableStateOf(false) }
    // getOrNull turns a saved index that is out of range for this year's weeks into no selection
    // rather than a crash.
    val week = picked?.let { year.weeks.getOrNull(it) }
    val folds = LocalFoldsOpen.current
    var picture = Modifier
        .fillMaxWidth()
        .padding(bottom = 18.dp)
    picture = picture(picture, "year") {
        put("bg", hex(Palette.channelEmpty))
        putJsonArray("m") { plot.months.forEach { (label, day) -> addJsonArray { add(label); add(day) } } }
        putJsonArray("ticks") { plot.ticks.forEach { add(frac(it)) } }
        putJsonArray("rows") {
            // Rows destructure as (center, prev, next), so "outer" is written from next and
            // "inner" from prev.
            plot.rows.forEach { (center, prev, next) ->
                addJsonObject {
                    put("c", center.name)
                    put(
                        "outer",
                        buildJsonArray {
                            next.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(hex(it.color)) } }
                        },
                    )
                    put(
                        "inner",
                        buildJsonArray {
                            prev.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(hex(it.color)) } }
                        },
                    )
                }
            }
        }
        // The type band and its label are emitted only when the plot has type spans.
        if (plot.types.isNotEmpty()) {
            put("tn", "\u0422\u0438\u043f")
            putJsonArray("t") {
                plot.types.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(hex(it.color)) } }
            }
        }
        put("now", frac(plot.now))
        put("mark", hex(Palette.text))
        if (plot.hasEarth) put("note", "\u042f\u0440\u043a\u043e \u2014 \u043d\u0435\u0434\u0435\u043b\u044e \u0434\u0435\u0440\u0436\u0438\u0442 \u0421\u043e\u043b\u043d\u0446\u0435, \u0431\u043b\u0435\u0434\u043d\u043e \u2014 \u0417\u0435\u043c\u043b\u044f.")
        putJsonArray("lg") {
            plot.shownTypes.forEach { t -> addJsonArray { add(hex(typeColor(t))); add(typeName(t)) } }
        }
    }
    Column(picture, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        YearStrip(
            plot,
            week,
            onPick = { x: Double -> weekPicked(plot, year, single, { picked = it }, { showDetail = it }, x) },
        )
        YearLegend(plot)
        if (week != null) {
            YearWeekNote(chart, week, now, zone, showDetail)
        } else if (!folds) {
            Text(
                "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043d\u0435\u0434\u0435\u043b\u044e \u2014 \u043f\u043e\u043a\u0430\u0436\u0443, \u0447\u0442\u043e \u0432 \u043d\u0435\u0439.",
                color = Palette.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
    // Sharing is offered only outside folds and only when the year has seasons.
    if (!folds && year.seasons.isNotEmpty()) {
        val shared = LocalShareImage.current
        val seasonTitle = rememberSubject("type.transits-season")
        val nowTitle = rememberSubject("type.transits-now")
        // The click handler is remembered on every value it captures, so a change to any of them
        // rebuilds it instead of sharing stale data.
        ShareButton(
            modifier = Modifier.padding(bottom = 22.dp),
            onClick = remember(year, zone, seasonTitle, chart, now, nowTitle, shared) {
                { seasonsShareClick(year, zone, chart, now, shared, seasonTitle, nowTitle) }
            },
        )
    }
}
