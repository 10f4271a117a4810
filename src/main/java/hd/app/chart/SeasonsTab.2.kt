package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.WeatherLink
import hd.app.data.Account
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

// "Seasons" subject tab: this user's own seasons of the year, one row per season,
// followed by the explainer text (`weather[type.transits-season|part=…]`).

private val SEASON_INTRO_KEY = weatherKey("type.transits-season", listOf("part=intro"))

@Composable
fun SeasonsTab(chart: Chart, year: Seasons.Year? = null) {
    if (!Account.unlocked) { ForSubscribers("Ваши сезоны года"); return }
    val subj = rememberSubject("type.transits-season")
    val zone = remember { ZoneId.systemDefault() }
    // Captured once, so every row and the overview measure from the same instant across
    // recompositions.
    val now = remember { Instant.now() }
    val yearData = year ?: rememberYear(chart, now, zone)
    val seasons = yearData?.seasons
    // Remember WHICH season row the user opened, by its stable key, so re-entering
    // the tab restores it.
    var openKeyText by rememberSaveable { mutableStateOf<String?>(null) }
    // Deep-link auto-open: open the season WeatherLink points at, then clear the link.
    val deep = WeatherLink.season
    // Keyed on both the link and the season list, so a link that arrives before the seasons are
    // computed is handled once they exist. While seasons is null the link is kept; once they are
    // known it is cleared even when no season matches, so a stale link never reopens a row later.
    LaunchedEffect(deep, seasons) {
        val linked = WeatherLink.season ?: return@LaunchedEffect
        val s = seasons ?: return@LaunchedEffect
        // The key must match the "season-" form built for picks below, or the two paths would open
        // different rows.
        if (s.any { it.pattern.first == linked }) openKeyText = "season-$linked"
        WeatherLink.season = null
    }
    // The year overview above the rows; picking a pattern opens its season row.
    if (yearData != null) {
        SeasonsYear(chart, yearData, now, zone) { sel ->
            val key = "season-${sel.first}"
            val exists = yearData.seasons.any { it.pattern.first == sel.first }
            if (exists) openKeyText = key
            // Returns whether a row exists for the picked pattern; on false the currently open row
            // stays as it was.
            exists
        }
    }

    when {
        // Null means the year is still being computed, not that there are no seasons.
        seasons == null ->
            Text("Считаю сезоны…", color = Palette.textMuted, fontSize = 13.sp)
        seasons.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val reason = seasonNoneKey(Seasons.noneReason(chart))
            subj[reason]?.let { Markup(it) }
                ?: Text("Своих сезонов у вас нет.", color = Palette.text, fontSize = 13.sp)
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            seasons.forEach { s ->
                SeasonRow(chart, yearData, s, now, zone, openKeyText) { openKeyText = it }
            }
        }
    }

    // What IS a season — the explainer, AFTER the rows, under its own heading.
    // The explainer is shown only once the seasons are known.
    if (seasons != null) {
        Text("Что такое свой сезон", color = Palette.text, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 28.dp))
        Column(Modifier.padding(top = 8.dp)) {
            subj[SEASON_INTRO_KEY]
                ?.let { Markup(it) }
                ?: Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        }
    }
}
