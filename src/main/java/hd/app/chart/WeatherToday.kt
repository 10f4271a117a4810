/*
 * Builds the "Today" and "This night" weather blocks from a chart, the sky's line stays and
 * transit spans. WeatherToday finds the Sun's current line stay and joins the texts keyed by type
 * group and by profile relation. It lists the chart's gates on that line and on the counterpart
 * line, and adds a week theme that lasts as long as the Sun's unbroken run in one gate. NightFold
 * renders only in the morning window and asks nightPeriods for open-center periods that covered at
 * least two hours of the night. Every text key is built by weatherKey from a subject constant and
 * a list of name=value parts.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Content
import hd.app.data.LineStay
import hd.app.data.SkyLines
import hd.app.data.TransitSpan
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Profile
import hd.engine.Side
import hd.engine.Wheel

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

// Дневная погода линии Солнца. Ключи: type.transits-day —
// {line, type} и {line, profile=own|harmony|other}; type.transits-week — {gate}.
const val DAY_SUBJECT = "type.transits-day"
/**
 * Fold id handed to foldStart, FoldEnd and pick; picked == NIGHT marks this block as the selected
 * one.
 */
private const val NIGHT = "night"
const val NIGHT_SUBJECT = "type.transits-night"
const val WEEK_SUBJECT = "type.transits-week"

// === Погода ночи — сворачиваемый блок раздела «Вчера»:
//   открытые центры, которые спали ≥2ч между 23:00 и 07:00, и абзац по каждому центру.
//   Окно отбора периодов шире ночи (−5ч вечером, +2ч утром); блок виден с 05:00 до 13:00.
private val NIGHT_FROM = LocalTime.of(23, 0)
/**
 * The night ends at 07:00 on the current date and starts at 23:00 the day before.
 */
private val NIGHT_TO = LocalTime.of(7, 0)
/**
 * The block is shown from 05:00 inclusive to 13:00 exclusive; outside that window nightPeriods
 * returns nothing.
 */
private val MORNING_FROM = LocalTime.of(5, 0)
private val MORNING_TO = LocalTime.of(13, 0)

// Группа типа для дневных текстов; у рефлектора её нет.
fun dayGroup(t: HdType): String? = when (t) {
    HdType.MANIFESTOR -> "manifestor"
    // Manifesting generators read the same day texts as generators.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    HdType.PROJECTOR -> "projector"
    // A null group makes dayKey null, so reflectors get no type-keyed day text.
    HdType.REFLECTOR -> null
}

fun dayKey(type: HdType, line: Int): String? =
    dayGroup(type)?.let { weatherKey(DAY_SUBJECT, listOf("line=$line", "type=$it")) }

// own — линия есть в профиле, harmony — созвучная (разница 3), иначе other.
fun profileRel(profile: Profile, line: Int): String {
    val lines = listOf(profile.personality, profile.design)
    return when {
        line in lines -> "own"
        lines.any { abs(it - line) == 3 } -> "harmony"
        else -> "other"
    }
}

fun dayProfileKey(rel: String, line: Int): String =
    weatherKey(DAY_SUBJECT, listOf("line=$line", "profile=$rel"))

/**
 * A null center selects the general night text (night=all); a center selects its own paragraph.
 */
fun nightKey(center: Center?): String =
    weatherKey(NIGHT_SUBJECT, listOf(if (center == null) "night=all" else "center=" + subjectId(center)))

fun weekKey(sunGate: Int): String = weatherKey(WEEK_SUBJECT, listOf("gate=$sunGate"))

fun nightPeriods(open: List<Center>, all: List<TransitSpan>, extras: WeatherExtras,
    now: Instant, zone: ZoneId): List<Pair<Center, Period>> {
    val t = now.atZone(zone)
    if (t.toLocalTime() < MORNING_FROM || t.toLocalTime() >= MORNING_TO) return emptyList()
    // Example at 08:30 on day D: start is D−1 23:00, end is D 07:00, from is D−1 18:00 and to is D
    // 09:00.
    val end = t.toLocalDate().atTime(NIGHT_TO).atZone(zone).toInstant()       // 07:00 сегодня
    val start = t.toLocalDate().minusDays(1).atTime(NIGHT_FROM).atZone(zone).toInstant()
    val from = start.minusSeconds(5 * 3600)   // ничего старше вечера −5ч
    val to = end.plusSeconds(2 * 3600)        // ничего свежее утра +2ч
    // Центр «спал», если период покрывает не меньше 2ч ночи.
    fun asleep(p: Period) =
        Duration.between(maxOf(p.start, start), minOf(p.end, end)) >= Duration.ofHours(2)
    // Each open center's periods must be finished, lie inside [from, to] and overlap the night by
    // at least 2h. A period from 22:00 to 01:30 overlaps by 2.5h and passes; a period with no
    // overlap gives a negative duration and fails. A period is also kept only when extras.slow.run
    // gives null one second before its end. Results follow the order of open, then the order from
    // centerPeriods.
    return open.flatMap { c ->
        centerPeriods(c, all)
            .filter { p -> p.end <= now && p.start >= from && p.end <= to && asleep(p) }
            .filter { p -> extras.slow.run(c, p.end.minusSeconds(1)) == null }
            .map { c to it }
    }
}

// Сворачиваемый блок «Этой ночью»: строки «центр · начало – конец» в локальной зоне.
@Composable fun NightFold(all: List<TransitSpan>, extras: WeatherExtras?,
    open: List<Center>, now: Instant, zone: ZoneId,
    picked: String?, pick: (String?) -> Unit) {
    // Missing extras or no matching periods render nothing at all.
    extras ?: return
    val items = nightPeriods(open, all, extras, now, zone)
    if (items.isEmpty()) return
    val subject = rememberSubject(NIGHT_SUBJECT)
    // Rebinds open from the center list to the expanded flag, so the list has to be used (line
    // above) before this point. Forced open by LocalFoldsOpen or by this fold being picked.
    val open = LocalFoldsOpen.current || picked == NIGHT
    Column(Modifier.padding(bottom = 4.dp)) {
        // A click while expanded passes null to collapse; otherwise it picks NIGHT.
        Row(Modifier.foldStart(NIGHT, picked == NIGHT, true).fillMaxWidth()
            .clickable { pick(if (open) null else NIGHT) }
            .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Этой ночью", Modifier.weight(1f), color = Palette.textMuted,
                fontSize = 14.sp, fontWeight = if (open) FontWeight.SemiBold else FontWeight.Medium)
            Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null, Modifier.size(16.dp), tint = Palette.textMuted)
        }
        AnimatedVisibility(open, enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160))) {
            Column(Modifier.padding(start = 8.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The general night text comes first, only if present, followed by one row per
                // center period.
                subject[nightKey(null)]?.let { Markup(it) }
                items.forEach { (c, p) ->
                    YesterdayItem(transitCenterColor(c),
                        "${transitCenterName(c)} · ${transitWhen(p.start, now, zone)}" +
                        " – ${transitWhen(p.end, now, zone)}", subject[nightKey(c)])
                }
                // Pairs with the foldStart(NIGHT, …) on the header row.
                FoldEnd(NIGHT)
            }
        }
    }
}

// Пребывание планеты на линии в момент [at].
fun stayAt(sky: SkyLines, planet: Planet, at: Instant): LineStay? =
    sky.stays.firstOrNull { it.planet == planet && at >= it.start && at < it.end }

// Границы ворот (не линии): смежные пребывания планеты в тех же воротах.
fun gateRun(sky: SkyLines, planet: Planet, at: Instant): Pair<Instant, Instant>? {
    // Sorting by start puts neighbouring stays next to each other, which the two scans below rely
    // on.
    val run = sky.stays.filter { it.planet == planet }.sortedBy { it.start }
    val i = run.indexOfFirst { at >= it.start && at < it.end }
    // No stay of this planet covers at.
    if (i < 0) return null
    var a = i; while (a > 0 && run[a - 1].gate == run[i].gate && run[a - 1].end == run[a].start) a--
    var b = i; while (b < run.lastIndex && run[b + 1].gate == run[i].gate && run[b + 1].start == run[b].end) b++
    return run[a].start to run[b].end
}

// «Сегодня» — дневная погода линии Солнца и тема недели по воротам Солнца.
@Composable fun WeatherToday(chart: Chart, extras: WeatherExtras?,
    now: Instant, zone: ZoneId, picked: String?,
    pick: (String?) -> Unit) {
    // No sky, a reflector chart, or no current Sun stay leaves the section out.
    val sky = extras?.sky ?: return
    if (chart.type == HdType.REFLECTOR) return
    val sun = stayAt(sky, Planet.SUN, now) ?: return
    val subject = rememberSubject(DAY_SUBJECT)
    val weekSubject = rememberSubject(WEEK_SUBJECT)
    val items = mutableListOf<NowItem>()
    // The type text and the profile text are joined with a blank line; the result is null if both
    // are missing.
    val weatherLines = listOfNotNull(dayKey(chart.type, sun.line)?.let { subject[it] },
        subject[dayProfileKey(profileRel(chart.profile, sun.line), sun.line)]).joinToString("\n\n")
        .takeIf { it.isNotEmpty() }
    val sym = if (sun.line <= 3) sun.line + 3 else sun.line - 3
    // Both are null when the chart has no activating planet on that line, which leads to the
    // fallback sentence below.
    val own = gatesIn(chart, sun.line);
    val symGates = gatesIn(chart, sym)
    val slot = listOfNotNull(
        own?.let { "Эта линия в вашей карте: $it." },
        symGates?.let { "Созвучная, $sym-я: $it." }).joinToString(" ")
        .ifEmpty { "В вашей карте ворот в этой и созвучной линии нет." }
    items.add(NowItem("today-line", Palette.text, "День ${sun.line}-й линии — до ${transitWhen(sun.end, now, zone)}",
        weatherLines, note = slot))
    // Added only when a gate run exists; its end e can be later than sun.end, because the run
    // spans adjacent lines of the gate.
    gateRun(sky, Planet.SUN, now)?.let { (_, e) ->
        val opp = Wheel.oppositeGate(sun.gate)
        val gateStr = { g: Int ->
            val t = Content.gate(g)?.title?.removePrefix("Ворота ")?.substringBefore(". ")
            "ворота ${t?.let { n -> "$n ($g)" } ?: "$g"}"
        }
        items.add(NowItem("today-week", Palette.text, "Тема недели — ${gateStr(sun.gate)} · до ${transitWhen(e, now, zone)}",
            weekSubject[weekKey(sun.gate)],
            note = "Солнце — ${gateStr(sun.gate)}, напротив Земля — ${gateStr(opp)}."))
    }
    // Rows appear in insertion order: the line item first, then the week item.
    NowSection("today", "Сегодня") { items.forEach { NowRow(it, picked, pick) } }
}

// Ворота линии со сторонами: «3.5 (личность), 35.5 (личность и дизайн)».
private fun gatesIn(chart: Chart, line: Int): String? =
    chart.activations.filter { it.line == line && it.planet.activates }
        .groupBy { it.gate }.entries.sortedBy { it.key }
        .joinToString(", ") { (g, acts) -> "$g.$line (${acts.map { it.side }.toSet().sidesWord()})" }
        .ifEmpty { null }

/**
 * Two sides give both words; a set holding only DESIGN gives design; any other set gives
 * personality.
 */
private fun Set<Side>.sidesWord() = when {
    size > 1 -> "личность и дизайн"
    Side.DESIGN in this -> "дизайн"
    else -> "личность"
}

// Строка ночного периода центра: заголовок цветом центра и текст под ним.
@Composable private fun YesterdayItem(color: Color, title: String, text: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // With no text, only the colored title is shown.
        text?.let { Markup(it) }
    }
}
