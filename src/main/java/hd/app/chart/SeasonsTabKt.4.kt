package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ChannelText
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Planet
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun WeekPart(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Markup(text)
    }
}

// Describes which of the chart's gates complete each channel lit by the Sun/Earth transit.
private fun weekLine(chart: Chart, links: List<Pair<ChannelDef, Set<Planet>>>): String {
    val gates = chart.activations.map { it.gate }.toSet()
    return links.joinToString("; ") { (def, planets) ->
        val who = planets.joinToString(" и ") { if (it == Planet.SUN) "Солнце" else "Земля" }
        // A gate stays on the sky side unless the chart holds it and only one of Sun/Earth is
        // involved. For channel 1-8 with the chart holding gate 8 and the Sun alone, sky is [1]
        // and yours is [8]. With both planets, both gates count as sky.
        val sky = listOf(def.a, def.b).filter { !(it in gates && planets.size != 2) }
        val yours = listOf(def.a, def.b).filter { it in gates && it !in sky }
        val head = "$who в " + sky.joinToString(" и ") { "$it-х" }
        if (yours.isEmpty()) {
            "$head — канал ${def.key} целиком у неба"
        } else {
            "$head + ваши ${yours.joinToString { "$it-е" }} → канал ${def.key}"
        }
    }
}

@Composable
fun SeasonSoon(chart: Chart, now: Instant, zone: ZoneId, openId: String?, pick: (String) -> Unit) {
    if (chart.type == HdType.REFLECTOR) return
    val seasons = rememberSeasons(chart, now) ?: return
    // The current season, or one that starts within the next two weeks.
    val season = seasons.firstOrNull { now < it.end && it.start < now.plusSeconds(1209600L) } ?: return
    val texts = rememberSubject("type.transits-season")
    // A season starting exactly at `now` already counts as started.
    val started = now >= season.start
    val name = lowerName(season.pattern.main)
    val line = if (started) {
        "Идёт ваш сезон: $name — до ${day(season.end, now, zone)}"
    } else {
        "Скоро ваш сезон: $name — ${range(season.start, season.end, now, zone)}"
    }
    NowRow(
        NowItem(
            "now-season",
            transitCenterColor(season.pattern.main),
            line,
            texts[seasonAccentKey(season.pattern.main, chart.type)],
            tappable = true,
            hint = "Неделя за неделей — во вкладке «Сезоны».",
        ),
        openId,
        pick,
    )
}

internal fun seasonChannelTitle(key: String): String {
    val text: ChannelText? = Content.channel(key)
    // Falls back to the bare key when no content text exists for it.
    return text?.let { "$key ${it.name}" } ?: key
}
