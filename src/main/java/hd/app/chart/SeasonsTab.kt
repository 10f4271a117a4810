/*
 * Builds the Seasons tab: the text keys for the season explainers, Russian date and count wording,
 * a year strip of transit bars, and the expandable season rows and cards. SeasonsTab takes a
 * Seasons.Year, either passed in or computed in the background. yearPlot turns that year into 0..1
 * fractional bars per center and per type, YearStrip draws those bars, and SeasonRow with
 * SeasonCard lists each season. The open season row is one saveable "season-<first>" key in
 * SeasonsTab, which a deep link, a tap on a strip week or a row header can set. Texts come from
 * rememberSubject lookups keyed by weatherKey strings, with built-in fallback text when a key has
 * no entry.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.WeatherLink
import hd.app.data.Account
import hd.app.data.ChannelText
import hd.app.data.Content
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Authority
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Planet
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * «Сезоны» транзитов: ключи текстов, подписи дат и загрузка сезонов и года.
 */
const val SEASON_SUBJECT = "type.transits-season"

/**
 * Factor that alphaOf applies to bars whose season is outside the highlight set; for example a bar
 * with alpha 0.4 is drawn at 0.4 × 0.22 = 0.088.
 */
private const val DIM = 0.22f
/**
 * Alpha that yearPlot gives a center's bar for a week when the Sun lights none of that center's
 * channels; any such bar makes YearPlot report hasEarth.
 */
private const val EARTH_ALPHA = 0.4f
/**
 * Legend sentence that explains the two bar strengths set by EARTH_ALPHA: full strength for weeks
 * the Sun holds, pale for weeks the Earth holds.
 */
private const val EARTH_NOTE = "Ярко — неделю держит Солнце, бледно — Земля."
/**
 * Alpha of the join bars that seasonJoins lays over a center's track.
 */
private const val JOIN_ALPHA = 0.45f
/**
 * A two-week look-ahead, in days.
 */
private const val SOON_DAYS = 14L

/**
 * Key of the general explainer that SeasonsTab shows under the rows once the seasons are known.
 */
val SEASON_INTRO_KEY = weatherKey(SEASON_SUBJECT, listOf("part=intro"))

/**
 * One key per pair of main center and chart type; the season card, the year share lines and
 * SeasonSoon all read the same key.
 */
fun seasonAccentKey(center: Center, type: HdType) =
    weatherKey(SEASON_SUBJECT, listOf("center=${subjectId(center)}", "type=${seasonTypeId(type)}"))
/**
 * Only two body ids exist: Planet.EARTH gives "earth" and every other planet gives "sun".
 */
fun seasonBodyKey(body: Planet) = weatherKey(SEASON_SUBJECT, listOf("body=" + if (body == Planet.EARTH) "earth" else "sun"))
/**
 * Key of the extra paragraph for a center that joins the season's main center.
 */
fun seasonWithKey(center: Center) = weatherKey(SEASON_SUBJECT, listOf("with=${subjectId(center)}"))
/**
 * The reason string comes from Seasons.noneReason and selects the text shown when a chart has no
 * seasons.
 */
fun seasonNoneKey(reason: String) = weatherKey(SEASON_SUBJECT, listOf("none=$reason"))

// Смена типа: для рефлектора — свой ключ, иначе общий ключ смены.
fun seasonChangeKey(natal: HdType, now: HdType): String? = when {
    // A null key tells callers that the type did not shift, so no peak text is shown.
    natal == now -> null
    // With natal REFLECTOR and now PROJECTOR, the key part is "change=reflector-projector" under
    // the transits-now subject.
    natal == HdType.REFLECTOR -> weatherKey("type.transits-now", listOf("change=reflector-${seasonTypeId(now)}"))
    else -> changeKey(natal, now)
}

// Смена авторитета: для лунного — свой ключ, иначе общий ключ смены.
fun seasonAuthorityKey(natal: Authority, now: Authority): String? = when {
    natal == now -> null
    // Example: natal LUNAR, with the enum name of the current authority lowercased after "lunar-".
    natal == Authority.LUNAR -> weatherKey("type.transits-now", listOf("authority=lunar-${now.name.lowercase()}"))
    else -> authorityKey(natal, now)
}

/**
 * Both type ids come from seasonTypeId; for example GENERATOR to PROJECTOR gives
 * "change=generator-projector".
 */
private fun changeKey(natal: HdType, now: HdType) =
    weatherKey("type.transits-now", listOf("change=${seasonTypeId(natal)}-${seasonTypeId(now)}"))
/**
 * Uses lowercased enum names on both sides, so the key tracks the Authority constant names.
 */
private fun authorityKey(natal: Authority, now: Authority) =
    weatherKey("type.transits-now", listOf("authority=${natal.name.lowercase()}-${now.name.lowercase()}"))

/**
 * Short ids used inside text keys; MANIFESTING_GENERATOR becomes "mg", so dictionary entries must
 * use that id.
 */
fun seasonTypeId(t: HdType) = when (t) {
    HdType.MANIFESTOR -> "manifestor"
    HdType.GENERATOR -> "generator"
    HdType.MANIFESTING_GENERATOR -> "mg"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

/* ── Локализация ─────────────────────────────────────────────────────────── */

fun seasonCenterName(c: Center) = when (c) {
    // Nominative Russian names used as titles of season rows and inside the year week note.
    Center.HEAD -> "Головной центр"; Center.AJNA -> "Аджна"; Center.THROAT -> "Горловой центр"
    Center.G -> "Джи"; Center.HEART -> "Сердечный центр"; Center.SPLEEN -> "Селезёночный центр"
    Center.SOLAR_PLEXUS -> "Солнечное сплетение"; Center.SACRAL -> "Сакральный центр"
    Center.ROOT -> "Корневой центр"
}

/**
 * Lowercases the full name for use mid-sentence, for example "Сакральный центр" becomes
 * "сакральный центр"; G keeps its own spelling.
 */
private fun lowerName(c: Center) = if (c == Center.G) "Джи" else seasonCenterName(c).lowercase()

/**
 * Phrase appended to week lines when a week's type differs from the chart's own type.
 */
internal fun typeAs(t: HdType) = when (t) {
    HdType.MANIFESTOR -> "вы как манифестор"
    HdType.GENERATOR -> "вы как генератор"
    HdType.MANIFESTING_GENERATOR -> "вы как манифестирующий генератор"
    HdType.PROJECTOR -> "вы как проектор"
    HdType.REFLECTOR -> "вы как рефлектор"
}

/**
 * Long form with the year; DAY holds the short form without it.
 */
private val DAY_YEAR = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Chooses the short form when t falls in the same calendar year as now in the given zone. Example:
 * with now in one year and t in January of the next, the output includes the year.
 */
private fun day(t: Instant, now: Instant, zone: ZoneId): String {
    val f = if (t.atZone(zone).year == now.atZone(zone).year) DAY else DAY_YEAR
    return f.format(t.atZone(zone))
}

/** Дальняя дата для «долгой погоды»: день и месяц, год — если не текущий. */
internal fun transitFar(t: Instant, now: Instant, zone: ZoneId) = day(t, now, zone)

/**
 * Each end is formatted on its own, so a range that crosses a year end can show the year on only
 * its second date.
 */
private fun range(a: Instant, b: Instant, now: Instant, zone: ZoneId) =
    "${day(a, now, zone)} — ${day(b, now, zone)}"

/**
 * Russian plural by the last digit and the last two digits: 1, 21 and 31 take "неделя"; 2–4, 22
 * and 23 take "недели"; 11–14, 5–20 and 25 take "недель". Example: 12 gives "12 недель", 22 gives
 * "22 недели".
 */
private fun weeksWord(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "$n неделя"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n недели"
    else -> "$n недель"
}
/**
 * Same plural rule for days on a Long: 1 gives "1 день", 3 gives "3 дня", 11 gives "11 дней", 101
 * gives "101 день".
 */
private fun daysWord(n: Long) = when {
    n % 10 == 1L && n % 100 != 11L -> "$n день"
    n % 10 in 2L..4L && n % 100 !in 12L..14L -> "$n дня"
    else -> "$n дней"
}

// Размеры строки года: высота строки, зазор и шкала под баром.
private val YEAR_ROW = 16.dp
private val YEAR_GAP = 6.dp
private val YEAR_SCALE = 12.dp

// Сокращённые названия месяцев для шкалы года.
private val MONTHS = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

// Сезоны считаются в фоне; перезапуск — только при смене карты.
@Composable
private fun rememberSeasons(chart: Chart, instant: Instant): List<Seasons.Season>? =
    produceState<List<Seasons.Season>?>(null, chart) {
        // produceState is keyed on the chart only, so a different instant with the same chart does
        // not recompute; the value is null until Seasons.of returns, and callers read null as
        // still loading.
        value = withContext(Dispatchers.Default) { Seasons.of(chart, instant) }
    }.value

// Год считается в фоне; перезапуск — только при смене карты.
@Composable
private fun rememberYear(chart: Chart, instant: Instant, zone: ZoneId): Seasons.Year? =
    produceState<Seasons.Year?>(null, chart) {
        // Same pattern as rememberSeasons: Seasons.year runs on Dispatchers.Default, and the state
        // stays null until it is done.
        value = withContext(Dispatchers.Default) { Seasons.year(chart, instant, zone) }
    }.value

// "Seasons" subject tab: this user's own seasons of the year, one row per season,
// followed by the explainer text (`weather[type.transits-season|part=…]`).

@Composable
fun SeasonsTab(chart: Chart, year: Seasons.Year? = null) {
    // Locked accounts get only the subscriber placeholder, and nothing is computed or remembered
    // for them.
    if (!Account.unlocked) { ForSubscribers("Ваши сезоны года"); return }
    val subj = rememberSubject("type.transits-season")
    // Zone and now are fixed for the life of this composition, so every date label, the "now"
    // marker and the isNow checks agree with one another.
    val zone = remember { ZoneId.systemDefault() }
    val now = remember { Instant.now() }
    // A year supplied by the caller is used as it is; otherwise the background computation runs,
    // and the value is null while it does.
    val yearData = year ?: rememberYear(chart, now, zone)
    val seasons = yearData?.seasons
    // Remember WHICH season row the user opened, by its stable key, so re-entering
    // the tab restores it.
    var openKeyText by rememberSaveable { mutableStateOf<String?>(null) }
    // Deep-link auto-open: open the season WeatherLink points at, then clear the link.
    val deep = WeatherLink.season
    // The effect restarts when the link or the loaded seasons change, so a link that arrives
    // before the seasons are ready is acted on once they load.
    LaunchedEffect(deep, seasons) {
        // Returning before the clear below keeps the link pending while the seasons are still
        // null.
        val linked = WeatherLink.season ?: return@LaunchedEffect
        val s = seasons ?: return@LaunchedEffect
        // The row opens only if some season has that first value; the link is cleared in both
        // cases, so it is handled only once.
        if (s.any { it.pattern.first == linked }) openKeyText = "season-$linked"
        WeatherLink.season = null
    }
    // The year overview above the rows; picking a pattern opens its season row.
    if (yearData != null) {
        // The callback returns whether a season with that first exists. SeasonsYear passes the
        // result through selectWeekAt as the flag that switches the week note to its "opened
        // below" wording.
        SeasonsYear(chart, yearData, now, zone) { sel ->
            val key = "season-${sel.first}"
            val exists = yearData.seasons.any { it.pattern.first == sel.first }
            if (exists) openKeyText = key
            exists
        }
    }

    when {
        // Null means the background computation has not finished yet.
        seasons == null ->
            Text("Считаю сезоны…", color = Palette.textMuted, fontSize = 13.sp)
        seasons.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A reason-specific text explains an empty result; the generic sentence is shown only
            // when the dictionary has no entry for that reason.
            val reason = seasonNoneKey(Seasons.noneReason(chart))
            subj[reason]?.let { Markup(it) }
                ?: Text("Своих сезонов у вас нет.", color = Palette.text, fontSize = 13.sp)
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // orEmpty gives "" when nothing is open, and a "season-…" id never equals "", so no
            // row is open in that case.
            seasons.forEach { s ->
                SeasonRow(chart, yearData, s, now, zone, openKeyText.orEmpty()) { openKeyText = it }
            }
        }
    }

    // What IS a season — the explainer, AFTER the rows, under its own heading.
    // The explainer is shown only once the seasons are known.
    if (seasons != null) {
        // The heading and explainer appear only after loading, so the page does not show an
        // explainer above a loading line.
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

/**
 * Bar and legend colors per type; REFLECTOR uses the muted text color.
 */
private fun typeColor(t: HdType): Color = when (t) {
    HdType.MANIFESTOR -> Palette.typeManifestor
    HdType.GENERATOR -> Palette.typeGenerator
    HdType.MANIFESTING_GENERATOR -> Palette.typeMg
    HdType.PROJECTOR -> Palette.typeProjector
    HdType.REFLECTOR -> Palette.textMuted
}

/**
 * Lowercase Russian type names for the legend and for the year picture's legend entries.
 */
private fun typeName(t: HdType): String = when (t) {
    HdType.MANIFESTOR -> "манифестор"
    HdType.GENERATOR -> "генератор"
    HdType.MANIFESTING_GENERATOR -> "манифестирующий генератор"
    HdType.PROJECTOR -> "проектор"
    HdType.REFLECTOR -> "рефлектор"
}

// Bars spanning a season of the center whose defined weeks were interrupted by undefined ones.
private fun seasonJoins(weeks: List<Seasons.YearWeek>, c: Center, at: (Instant) -> Double): List<YearBar> {
    // Walks the weeks in order and groups them into runs of the same season that involves c as its
    // main or a with center. Inside a run, start and end follow the weeks where c is defined, off
    // marks an undefined week after a start, and own turns true once a defined week follows such a
    // gap. Example: defined, undefined, defined gives one bar from the first week's start to the
    // third week's end, while defined, defined, undefined gives none.
    val out = mutableListOf<YearBar>()
    var season: Seasons.Pattern? = null
    var start: Double? = null
    var end: Double? = null
    var own = false
    var off = false
    // Emits a bar only for a run that had a gap closed by a later defined week, and colors it with
    // the center's color at JOIN_ALPHA.
    fun close() {
        val s = start
        val e = end
        if (s != null && e != null && own) out.add(YearBar(s, e, transitCenterColor(c), JOIN_ALPHA, season))
    }
    for (w in weeks) {
        // r is null for weeks without a season or whose season does not involve c; any change of r
        // ends the current run.
        val r = w.season?.takeIf { c == it.main || c in it.with }
        if (r != season) {
            close()
            season = r
            start = null
            end = null
            own = false
            off = false
        }
        // Weeks outside a relevant season are skipped only after the previous run is closed.
        r ?: continue
        if (c !in w.week.centers) {
            // A gap counts only once the run has started, so undefined weeks at a run's head
            // create no join.
            if (start != null) off = true
            continue
        }
        if (start == null) start = at(w.start).coerceIn(0.0, 1.0)
        // A defined week right after a gap proves that the season was interrupted.
        if (off) own = true
        end = at(w.end).coerceIn(0.0, 1.0)
        off = false
    }
    // Flushes the run that was still open at the last week.
    close()
    return out
}

private fun bars(
    weeks: List<Seasons.YearWeek>,
    at: (Instant) -> Double,
    look: (Seasons.YearWeek) -> Look?,
): List<YearBar> {
    // Merges consecutive weeks whose Looks are equal by ==, extending the last bar instead of
    // adding a new one; a null Look breaks the run. Example: Looks A, A, null, A give two bars,
    // the first spanning two weeks.
    val out = mutableListOf<YearBar>()
    var open: Look? = null
    for (w in weeks) {
        val l = look(w)
        val start = at(w.start).coerceIn(0.0, 1.0)
        val end = at(w.end).coerceIn(0.0, 1.0)
        if (l != null && l == open) {
            // The merged bar keeps its start and takes the end of the current week; color, alpha
            // and season come from the first week of the run.
            out[out.lastIndex] = out.last().let { YearBar(it.a, end, it.color, it.alpha, it.season) }
        } else if (l != null) {
            out.add(YearBar(start, end, l.color, l.alpha, l.season))
        }
        open = l
    }
    return out
}

@Composable
fun yearPlot(chart: Chart, year: Seasons.Year, now: Instant, zone: ZoneId): YearPlot {
    // Length of the year in seconds; at maps year.from to 0 and year.to to 1, and instants outside
    // that interval give values beyond it, which callers clamp.
    val span = (year.to.epochSecond - year.from.epochSecond).toDouble()
    // Position of an instant within the year, as a fraction of its length.
    val at = remember(year, span) { { t: Instant -> (t.epochSecond - year.from.epochSecond) / span } }
    // Builds one row per center that has at least one bar; mapNotNull drops centers with no bar,
    // so the strip lists only centers that take part in a season.
    val centers = Center.entries.mapNotNull { c ->
        val b = bars(year.weeks, at, remember(c) {
            look@{ w: Seasons.YearWeek ->
                val r = w.season ?: return@look null
                // No bar when c is outside the week's season (neither its main nor a with center)
                // or when c is not defined that week.
                if (c != r.main && c !in r.with || c !in w.week.centers) return@look null
                // Channels with either gate in c; GATE_CENTER is indexed by gate − 1, so the gates
                // are 1-based.
                val hit = w.week.channels.filter { (ch, _) -> GATE_CENTER[ch.a - 1] == c || GATE_CENTER[ch.b - 1] == c }
                val lit = hit.flatMap { it.second }
                // Full alpha if the Sun lights any of these channels, otherwise EARTH_ALPHA. Alpha
                // is part of the Look, so a switch between Sun and Earth weeks splits the bar in
                // bars().
                Look(transitCenterColor(c), if (Planet.SUN in lit) 1f else EARTH_ALPHA, r)
            }
        })
        b.ifEmpty { null }
            ?.let { Triple(c, b, seasonJoins(year.weeks, c, at)) }
    }
    // Type band: only weeks whose type differs from the chart's type get a bar, colored by that
    // week's type.
    val types = bars(year.weeks, at, remember(chart) {
        { w: Seasons.YearWeek ->
            w.week.type.takeUnless { it == chart.type }?.let { Look(typeColor(it), 1f, w.season) }
        }
    })
    // Twelve months counted from the month of year.from, each paired with its label and its number
    // of days.
    val months = (0 until 12).map {
        val d = year.from.atZone(zone).toLocalDate().plusMonths(it.toLong())
        MONTHS[d.monthValue - 1] to d.lengthOfMonth()
    }
    // Total days of those twelve months, the denominator for the tick fractions.
    val days = months.sumOf { it.second }.toDouble()
    // Ticks are the running sums of month lengths without the leading 0 and without the full
    // total, giving 11 inner month boundaries as fractions; for example a first month of 31 days
    // in a 365-day total puts the first tick at about 0.085. shownTypes holds the differing week
    // types once each in enum order, hasEarth is true when any center bar has alpha below 1, and
    // now is the current instant's unclamped fraction.
    return YearPlot(
        year,
        centers,
        types,
        months,
        months.runningFold(0) { a, m -> a + m.second }.drop(1).dropLast(1)
            .map { it / days },
        year.weeks.map { it.week.type }.filter { it != chart.type }
            .distinct().sortedBy { it.ordinal },
        centers.any { (_, b, _) -> b.any { it.alpha < 1f } },
        at(now),
    )
}

/**
 * Draws a label column and a track column. The tracks are one canvas per center row plus an
 * optional type band, and all of them share one overlay with the ticks, the selected week and the
 * now line.
 */
@Composable
fun YearStrip(
    plot: YearPlot,
    week: Seasons.YearWeek? = null,
    set: Set<Seasons.Pattern>? = null,
    onTap: ((Double) -> Unit)? = null,
) {
    val empty = Palette.channelEmpty
    val bg = Palette.background
    val mark = Palette.text
    val grid = Palette.text.copy(alpha = 0.14f)
    val small = Palette.textMuted
    // Passing a highlight set hides the type band and its label.
    val types = if (set != null) emptyList() else plot.types

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // An empty box as tall as the month band, with the same spacing as the tracks, keeps each
        // label level with its track.
        Column(Modifier.padding(end = 6.dp), verticalArrangement = Arrangement.spacedBy(YEAR_GAP)) {
            Box(Modifier.height(YEAR_SCALE))
            plot.rows.forEach { (center, _, _) -> YearLabel(transitCenterName(center)) }
            if (types.isNotEmpty()) YearLabel("Тип")
        }
        Column(
            Modifier.weight(1f)
            // Taps report the tapped fraction of the width; the handler restarts when the year changes.
                .then(if (onTap != null) Modifier.pointerInput(plot.year) {
                    detectTapGestures { off -> onTap((off.x / size.width).toDouble()) }
                } else Modifier),
            verticalArrangement = Arrangement.spacedBy(YEAR_GAP),
        ) {
            // Month band: each label takes width in proportion to its span.
            Row(
                Modifier.fillMaxWidth().height(YEAR_SCALE),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each label is weighted by the month's day count from yearPlot, so label widths
                // match the tick spacing; the first month, which holds year.from, is drawn in
                // bold.
                plot.months.forEachIndexed { i, (name, weeks) ->
                    Text(name, Modifier.weight(weeks.toFloat()),
                        color = if (i == 0) Palette.text else small, fontSize = 9.sp,
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center, lineHeight = 12.sp, softWrap = false, maxLines = 1)
                }
            }
            // Drawn on top of every track.
            val overlay: DrawScope.() -> Unit = { yearStripDraw(week, plot, mark, grid) }
            // One track per transit row.
            plot.rows.forEach { (_, bars, joins) ->
                Canvas(Modifier.fillMaxWidth().height(YEAR_ROW)) {
                    // A rounded background and a thin center line mark the empty track under the
                    // bars.
                    drawRoundRect(bg, cornerRadius = CornerRadius(12.dp.toPx()))
                    val h = 6.dp.toPx()
                    val mid = size.height / 2
                    drawLine(empty, Offset(0f, mid), Offset(size.width, mid),
                        strokeWidth = 2.dp.toPx())
                    // Spans from `joins` are painted after those from `bars` and cover them where
                    // they overlap.
                    for (b in bars + joins) {
                        // The width is at least the bar height, so a very short span is still
                        // drawn as a dot.
                        val x = b.a.toFloat() * size.width
                        drawRoundRect(b.color.copy(alpha = b.alpha), topLeft = Offset(x, mid - h / 2),
                            size = Size((b.b.toFloat() * size.width - x).coerceAtLeast(h), h),
                            cornerRadius = CornerRadius(h / 2))
                    }
                    // Drawn after the bars so the ticks, the selected week and the now line stay
                    // visible on top of them.
                    overlay()
                }
            }
            // Type band under the tracks.
            if (types.isNotEmpty()) Canvas(Modifier.fillMaxWidth().height(YEAR_ROW)) {
                val h = 6.dp.toPx()
                drawLine(empty, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                    strokeWidth = 2.dp.toPx())
                for (b in types) {
                    val x = b.a.toFloat() * size.width
                    drawRoundRect(b.color, topLeft = Offset(x, size.height / 2 - h / 2),
                        size = Size((b.b.toFloat() * size.width - x).coerceAtLeast(h), h),
                        cornerRadius = CornerRadius(h / 2))
                }
                overlay()
            }
        }
    }
}

// Поверх дорожки года: сетка по отметкам, выбранная неделя и линия «сейчас».
private fun DrawScope.yearStripDraw(week: Seasons.YearWeek?, plot: YearPlot, mark: Color, grid: Color) {
    // Ticks run the full canvas height; the selected week is a translucent band at least 2 px
    // wide, and the now line is 2 dp thick.
    for (t in plot.ticks) drawLine(grid, Offset(t.toFloat() * size.width, 0f), Offset(t.toFloat() * size.width, size.height), 1.dp.toPx())
    week?.let {
        val a = plot.at(it.start).coerceIn(0.0, 1.0).toFloat() * size.width
        val b = plot.at(it.end).coerceIn(0.0, 1.0).toFloat() * size.width
        drawRect(mark.copy(alpha = 0.18f), Offset(a, 0f), Size(maxOf(b - a, 2f), size.height))
    }
    // plot.now is not clamped, so a now outside the year puts the line outside the canvas.
    val nx = plot.now.toFloat() * size.width
    drawLine(mark, Offset(nx, 0f), Offset(nx, size.height), 2.dp.toPx())
}

// Название сезона в заголовке картинки: дата края года.
private fun seasonRu(t: Instant) = DAY_YEAR.format(t.atZone(ZoneId.systemDefault()))
/**
 * Aliases for the year's bounds, used in the title of the card share.
 */
private val Seasons.Year.past get() = from
private val Seasons.Year.future get() = to

// Чтение и запись состояний выбранной недели и флага сезона.
private fun selectedWeek(state: MutableState<Int?>): Int? = state.value
private fun seasonFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSelectedWeek(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setSeasonFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// JSON-объект центра: имя «n», цвет «c», отрезки «s» (с прозрачностью)
// и, если они есть, отрезки «j».
private fun JsonObjectBuilder.putCenterTrack(
    center: Center,
    extraBars: List<YearBar>,
    seasonBars: List<YearBar>,
) {
    // Name and hex color of the center; frac writes each bar end.
    put("n", transitCenterName(center))
    put("c", transitCenterColor(center).hex())
    // "s" holds a triple for each season bar: start, end and alpha.
    putJsonArray("s") {
        for (bar in seasonBars) {
            addJsonArray {
                add(frac(bar.a))
                add(frac(bar.b))
                add(bar.alpha)
            }
        }
    }
    // "j" is written only when there are join bars, so readers must treat it as optional.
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
    // The tap fraction becomes an instant, and the week is the first one with start ≤ instant <
    // end; a tap outside every week changes nothing.
    val instant = plot.instant(x)
    val index = year.weeks
        .indexOfFirst { instant >= it.start && instant < it.end }
        .takeIf { it >= 0 } ?: return
    // Tapping the selected week again clears the selection; tapping another week moves it there.
    setSelectedWeek(selectedWeekState, if (selectedWeek(selectedWeekState) != index) index else null)
    // The flag reads the state right after the write, so a cleared selection gives false without
    // calling isSeasonActive. Otherwise isSeasonActive runs on the week's season, and in
    // SeasonsTab that call also opens the matching row.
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
    // One line per season: the first line of its accent text, looked up for the chart's own type.
    val seasonLines = shareSeasons(year.seasons, zone) { p ->
        firstLine(accentTexts[seasonAccentKey(p.main, chart.type)])
    }
    // One line per differing type; types equal to the chart's give a null key and so no text.
    val typeLines = shareTypes(chart, year, now, zone) { t ->
        seasonChangeKey(chart.type, t)?.let { firstLine(changeTexts[it]) }
    }
    share(
        "Мой год",
        "Мой год по дизайну человека. Свои сезоны можно посмотреть на seasons.example",
    ) {
        // The share image is the full year view built with the same year, now and zone.
        SeasonsYearShare(chart, year, now, zone, seasonLines, typeLines)
    }
}

@Composable
private fun YearLabel(text: String) {
    // A fixed YEAR_ROW height keeps each label level with its canvas track.
    Box(
        modifier = Modifier.height(YEAR_ROW),
        contentAlignment = Alignment.CenterStart,
    ) {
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

// This excerpt of SeasonsTab holds the SeasonRow composable: one season's row with its
// expandable card beneath. Members used here but declared in other parts:
// fun seasonCenterName(c: Center): String
// private fun lowerName(c: Center): String
// private fun day(t: Instant, now: Instant, zone: ZoneId): String
// private fun range(a: Instant, b: Instant, now: Instant, zone: ZoneId): String
// private fun weeksWord(n: Int): String
// private fun daysWord(n: Long): String
// @Composable private fun SeasonCard(chart: Chart, year: Seasons.Year, season: Seasons.Season, instant: Instant, id: ZoneId)
@Composable
private fun SeasonRow(
    chart: Chart,
    year: Seasons.Year,
    s: Seasons.Season,
    now: Instant,
    zone: ZoneId,
    openKey: String,
    onToggle: (String) -> Unit,
) {
    // This id must match the "season-<first>" keys built in SeasonsTab for deep links and strip
    // taps.
    val id = "season-" + s.pattern.first
    // Either all folds are forced open, or this row is the one currently opened.
    val open = LocalFoldsOpen.current || openKey == id
    // Half-open interval: a season counts as current from its start up to, but not including, its
    // end.
    val isNow = now >= s.start && now < s.end
    val p = s.pattern
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isNow) Palette.channelEmpty else Color.Transparent)
            .padding(if (isNow) 10.dp else 0.dp),
    ) {
        // A click sends "" to close or the id to open. There is only one open key, so opening one
        // row closes any other, and while all folds are forced open every click sends "".
        Row(
            modifier = Modifier
                .foldStart(id, openKey == id, true)
                .fillMaxWidth()
                .clickable { onToggle(if (open) "" else id) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TransitDot(transitCenterColor(p.main), 6.dp)
            Column(
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = seasonCenterName(p.main),
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = range(s.start, s.end, now, zone),
                    color = Palette.text,
                    fontSize = 13.sp,
                )
                // The body adjective is capitalized when it starts the summary line below.
                val body = if (p.body == Planet.EARTH) "земной" else "солнечный"
                val with = if (p.with.isNotEmpty()) {
                    " · вместе с ним: " + p.with.joinToString { lowerName(it) }
                } else {
                    ""
                }
                // toDays truncates, and the value is kept at least 1; for example 10 hours before
                // the start gives "через 1 день".
                val whenText = if (isNow) {
                    "идёт сейчас, до " + day(s.end, now, zone)
                } else {
                    "через " + daysWord(Duration.between(now, s.start).toDays().coerceAtLeast(1L))
                }
                Text(
                    text = body.replaceFirstChar { it.uppercase() } + " · " + weeksWord(s.weeks.size) + with + " · " + whenText,
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            Icon(
                imageVector = if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp).size(18.dp),
                tint = Palette.textMuted,
            )
        }
        // The row opens over 200 ms and closes over 160 ms; the same timings are used for the week
        // folds in SeasonCard.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            Column(modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 8.dp)) {
                SeasonCard(chart, year, s, now, zone)
                FoldEnd(id)
            }
        }
    }
}

/**
 * Day and month without a year; day() switches to DAY_YEAR for other years, while SeasonCard's
 * week ranges always use this short form.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

/** Карточка сезона: недели сезона по порядку и что сезон значит для владельца карты. */
@Composable
private fun SeasonCard(
    chart: Chart,
    y: Seasons.Year,
    sea: Seasons.Season,
    now: Instant,
    zone: ZoneId,
) {
    // Two dictionaries: season texts for this card's own paragraphs, and current-transit texts
    // passed on to each week's expanded content.
    val blocks = rememberSubject("type.transits-season")
    val nowBlocks = rememberSubject("type.transits-now")
    val pat = sea.pattern
    // The centers that belong to this season: its main center plus all its with centers.
    val watched = setOf(pat.main) + pat.with
    // Номер раскрытой недели; переживает поворот экрана.
    var openWeek by rememberSaveable(pat.first) { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Как идёт", color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
        Text(
            "Солнце меняет ворота раз в пять-шесть дней, Земля всегда стоит напротив. Неделя за неделей:",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        sea.weeks.forEachIndexed { i, wk ->
            val tr = wk.week
            // Only the season's own centers count when deciding whether a week is a pause.
            val defined = tr.centers.filter { it in watched }
            val current = now >= wk.start && now < wk.end
            val rangeRu = "${DAY.format(wk.start.atZone(zone))} — ${DAY.format(wk.end.atZone(zone))}"
            // A week where none of the season's centers is defined is shown as a single pause line
            // with no fold.
            if (defined.isEmpty()) {
                // Ни один центр сезона на этой неделе не определён.
                Text(
                    "$rangeRu · пауза: на эту неделю сезон отпускает",
                    color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            } else {
                // Каналы недели, у которых хотя бы одни ворота стоят в центре сезона.
                val own = tr.channels.filter { (def, _) ->
                    GATE_CENTER[def.a - 1] in watched || GATE_CENTER[def.b - 1] in watched
                }
                // LocalFoldsOpen forces every week open whatever openWeek holds.
                val open = openWeek == i || LocalFoldsOpen.current
                Column {
                    Row(
                        Modifier.fillMaxWidth().clickable { openWeek = if (openWeek == i) null else i }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                rangeRu + (if (current) " · сейчас" else ""),
                                color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            )
                            // Only channels that touch a season center are described, not every
                            // channel of the week.
                            Text(weekLine(chart, own), color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
                            val defNames = defined.sortedBy { it.ordinal }.joinToString { lowerName(it) }
                            // The type phrase is appended only when the week's type differs from
                            // the chart's.
                            val tail = if (tr.type != chart.type) " · ${typeAs(tr.type)}" else ""
                            Text(
                                "Определены: $defNames$tail",
                                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                            )
                        }
                        Icon(
                            if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            null,
                            modifier = Modifier.padding(start = 4.dp).size(16.dp),
                            tint = Palette.textMuted,
                        )
                    }
                    AnimatedVisibility(
                        open, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160)),
                    ) { with(SeasonCardWeekContent(chart, tr, own, nowBlocks)) { Content() } }
                }
            }
        }
        // When a mirror exists, the return sentence names the opposite body: a SUN season returns
        // as "земным" and any other as "солнечным", with the mirror's pair as the date range.
        Text(
            "Сезон кончается ${day(sea.end, now, zone)}." +
                sea.mirror?.let { (a, b) -> " Через полгода он вернётся ${if (pat.body == Planet.SUN) "земным" else "солнечным"}: ${range(a, b, now, zone)}." }.orEmpty(),
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.outline)
        Text("Что это для вас", color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
        blocks[seasonAccentKey(pat.main, chart.type)]?.let { Markup(it) }
            ?: Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        // The body and with paragraphs appear only when the dictionary has them; there is no
        // fallback text for them.
        blocks[seasonBodyKey(pat.body)]?.let {
            WeekPart(if (pat.body == Planet.EARTH) "Земной сезон" else "Солнечный сезон", it)
        }
        pat.with.forEach { c ->
            blocks[seasonWithKey(c)]?.let { WeekPart("Вместе с ним: ${lowerName(c)}", it) }
        }
        // Кнопка «поделиться» только пока блоки не раскрыты принудительно.
        if (!LocalFoldsOpen.current) {
            // The button is built only when folds are not forced open; the card passed as the
            // share image is built with whatever fold state is current at that time.
            val shareImage = LocalShareImage.current
            ShareButton(Modifier.padding(top = 12.dp)) {
                // Заголовок «Сезон…», текст и сама карточка картинкой.
                fun takeshort(s: String) = s.replace("[b]", "").replace("[/b]", "").trimStart()
                    .let { p -> p.substringBefore("]:", "").ifEmpty { p.substringBefore(". ", p).substringBefore(":", p) } }
                    .trimEnd('.', ':')
                // takeshort strips [b] tags and keeps the text before "]:" if that is present,
                // otherwise the text before the first ". " and then before ":", and trims trailing
                // dots and colons. Example: "[b]Title[/b]: rest. More" becomes "Title". Each
                // paragraph that is present adds one line, followed by the start range and, if
                // there is one, the return range.
                val text = buildString {
                    blocks[seasonAccentKey(pat.main, chart.type)]?.let { append("Контакт — через ${lowerName(pat.main)}: ${takeshort(it).replaceFirstChar { c -> c.lowercase() }}\n") }
                    blocks[seasonBodyKey(pat.body)]?.let { append((if (pat.body == Planet.EARTH) "Земной сезон" else "Солнечный сезон") + ": ${takeshort(it)}\n") }
                    pat.with.forEach { c -> blocks[seasonWithKey(c)]?.let { append("C ${lowerName(c)}: ${takeshort(it)}\n") } }
                    append("План паттерна — по календарю ниже.\n\n")
                    append("Начал: ${range(sea.start, sea.end, now, zone)}\n")
                    sea.mirror?.let { (a, b) -> append("Вернётся: ${range(a, b, now, zone)}\n") }
                    append("\nЧто это для вас — разбор по ссылке.")
                }
                // The title joins the season's first with the year's start and end dates, always
                // written with the year and in the system zone.
                shareImage("Сезон ${pat.first}: «${seasonRu(y.past)}» → «${seasonRu(y.future)}»", text) {
                    SeasonCard(chart, y, sea, now, zone)
                }
            }
        }
    }
}

/** Writes a season card's selected index into its state. */
private fun seasonCardSetState(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

// Bars of seasons outside the highlighted set are dimmed.
private fun alphaOf(highlight: Set<Seasons.Pattern>?, bar: YearBar): Float =
    bar.alpha * (if (highlight != null && bar.season !in highlight) DIM else 1f)

// Overlay of the year strip: the selected week as a band and the "now" marker,
// both reaching half a gap beyond the strip.
private fun DrawScope.drawYearOverlay(
    week: Seasons.YearWeek?,
    plot: YearPlot,
    nowColor: Color,
    weekColor: Color,
) {
    // The band and the line reach half a YEAR_GAP above and below the canvas, so overlays on
    // adjacent tracks meet across the spacing between rows.
    val gap = YEAR_GAP.toPx()
    val half = gap / 2
    // The week band is at least 2 px wide, so a week that maps to almost no width is still
    // visible.
    if (week != null) {
        val x0 = plot.at(week.start).coerceIn(0.0, 1.0).toFloat() * size.width
        val x1 = plot.at(week.end).coerceIn(0.0, 1.0).toFloat() * size.width
        drawRect(
            color = weekColor,
            topLeft = Offset(x0, -half),
            size = Size(max(x1 - x0, 2f), size.height + 2 * half),
        )
    }
    val nowX = plot.now.toFloat() * size.width
    drawLine(
        color = nowColor,
        start = Offset(nowX, -half),
        end = Offset(nowX, size.height + half),
        strokeWidth = 2.dp.toPx(),
    )
}

// Track of the year strip: background, thin bars as lines, thick bars as
// rounded blocks, tick marks, then the overlay on top.
private fun DrawScope.drawYearTrack(
    trackColor: Color,
    lines: List<YearBar>,
    blocks: List<YearBar>,
    plot: YearPlot,
    overlay: DrawScope.() -> Unit,
    highlight: Set<Seasons.Pattern>?,
    tickColor: Color,
) {
    // A 10 dp track is centered vertically; thin bars are 2 dp lines along the middle, and thick
    // bars fill the track height with a 2 px minimum width.
    val trackHeight = 10.dp.toPx()
    val top = (size.height - trackHeight) / 2
    val radius = CornerRadius(3.dp.toPx())
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(0f, top),
        size = Size(size.width, trackHeight),
        cornerRadius = radius,
    )
    // Lines are drawn before blocks, so blocks cover them where both overlap.
    for (bar in lines) {
        drawLine(
            color = bar.color.copy(alpha = alphaOf(highlight, bar)),
            start = Offset(bar.a.toFloat() * size.width, size.height / 2),
            end = Offset(bar.b.toFloat() * size.width, size.height / 2),
            strokeWidth = 2.dp.toPx(),
        )
    }
    for (bar in blocks) {
        val x = bar.a.toFloat() * size.width
        drawRoundRect(
            color = bar.color.copy(alpha = alphaOf(highlight, bar)),
            topLeft = Offset(x, top),
            size = Size(max(bar.b.toFloat() * size.width - x, 2f), trackHeight),
            cornerRadius = radius,
        )
    }
    // Ticks cover only the track's height, unlike the full-height ticks of yearStripDraw.
    for (tick in plot.ticks) {
        val x = tick.toFloat() * size.width
        drawLine(
            color = tickColor,
            start = Offset(x, top),
            end = Offset(x, top + trackHeight),
            strokeWidth = 1.dp.toPx(),
        )
    }
    overlay()
}

/**
 * Shows the Sun/Earth note only when the plot has pale bars, and the type key only when showTypes
 * is set and some week type differs from the chart's.
 */
@Composable
fun YearLegend(plot: YearPlot, showTypes: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        val muted = Palette.textMuted
        if (plot.hasEarth) {
            Text(
                "Ярко — неделю держит Солнце, бледно — Земля.",
                color = muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        if (showTypes && plot.shownTypes.isNotEmpty()) {
            Text(
                buildAnnotatedString {
                    append("Вы как:")
                    for (type in plot.shownTypes) {
                        append("  ")
                        withStyle(SpanStyle(color = typeColor(type))) {
                            append("●")
                        }
                        // Non-breaking spaces keep each type name on one line.
                        append("\u00a0" + typeName(type).replace(' ', '\u00a0'))
                    }
                },
                color = muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
private fun SeasonsYear(
    chart: Chart,
    year: Seasons.Year,
    now: Instant,
    zone: ZoneId,
    single: (Seasons.Pattern) -> Boolean,
) {
    // Nothing at all is shown when the plot reports itself empty, including the share button.
    val plot = yearPlot(chart, year, now, zone)
    if (plot.empty) return
    // The picked week index is saved per year.from, so a new year starts with no selection.
    val pickedState = rememberSaveable(year.from) { mutableStateOf<Int?>(null) }
    val picked by pickedState
    // The season flag uses plain remember and is rebuilt as false after recreation, even though
    // the picked week is restored.
    val showState = remember { mutableStateOf(false) }
    val showDetail by showState
    val week = picked?.let { year.weeks.getOrNull(it) }
    val folds = LocalFoldsOpen.current
    var picture = Modifier
        .fillMaxWidth()
        .padding(bottom = 18.dp)
    // The picture JSON mirrors what the strip draws: background color, months with day counts,
    // tick fractions, and per center an "outer" array from the join bars and an "inner" array from
    // the season bars, each entry holding start, end and hex color.
    picture = picture.picture("year") {
        put("bg", Palette.channelEmpty.hex())
        putJsonArray("m") { plot.months.forEach { (label, day) -> addJsonArray { add(label); add(day) } } }
        putJsonArray("ticks") { plot.ticks.forEach { add(frac(it)) } }
        putJsonArray("rows") {
            // Rows destructure as (center, bars, joins), so "outer" is written from joins and
            // "inner" from bars.
            plot.rows.forEach { (center, bars, joins) ->
                addJsonObject {
                    put("c", center.name)
                    put(
                        "outer",
                        buildJsonArray {
                            joins.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(it.color.hex()) } }
                        },
                    )
                    put(
                        "inner",
                        buildJsonArray {
                            bars.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(it.color.hex()) } }
                        },
                    )
                }
            }
        }
        // The type band and its label are written only when there are type bars.
        if (plot.types.isNotEmpty()) {
            put("tn", "\u0422\u0438\u043f")
            putJsonArray("t") {
                plot.types.forEach { addJsonArray { add(frac(it.a)); add(frac(it.b)); add(it.color.hex()) } }
            }
        }
        put("now", frac(plot.now))
        put("mark", Palette.text.hex())
        if (plot.hasEarth) put("note", "\u042f\u0440\u043a\u043e \u2014 \u043d\u0435\u0434\u0435\u043b\u044e \u0434\u0435\u0440\u0436\u0438\u0442 \u0421\u043e\u043b\u043d\u0446\u0435, \u0431\u043b\u0435\u0434\u043d\u043e \u2014 \u0417\u0435\u043c\u043b\u044f.")
        // Legend entries pair each shown type's color with its name; the note above is added only
        // when hasEarth is true.
        putJsonArray("lg") {
            plot.shownTypes.forEach { t -> addJsonArray { add(typeColor(t).hex()); add(typeName(t)) } }
        }
    }
    Column(picture, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        YearStrip(
            plot,
            week,
            onTap = { x: Double -> selectWeekAt(plot, year, single, pickedState, showState, x) },
        )
        YearLegend(plot)
        // Without a picked week a hint is shown, except while folds are forced open.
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
    // Sharing is offered only when folds are not forced and the year has seasons; the click lambda
    // is remembered on every value it captures.
    if (!folds && year.seasons.isNotEmpty()) {
        val shared = LocalShareImage.current
        val seasonTitle = rememberSubject("type.transits-season")
        val nowTitle = rememberSubject("type.transits-now")
        ShareButton(
            modifier = Modifier.padding(bottom = 22.dp),
            onClick = remember(year, zone, seasonTitle, chart, now, nowTitle, shared) {
                { shareYear(year, zone, chart, now, shared, seasonTitle, nowTitle) }
            },
        )
    }
}

// Card for one week of the year: the date range, the channels and centers
// the week closes, its season and, where the type shifts, the peak text.
@Composable
private fun YearWeekNote(
    chart: Chart,
    week: Seasons.YearWeek,
    now: Instant,
    zone: ZoneId,
    hasSeason: Boolean,
) {
    // Peak texts come from the current-transit dictionary, keyed by the change key of the week's
    // type.
    val keys = rememberSubject("type.transits-now")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.channelEmpty)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val current = now >= week.start && now < week.end
        Text(
            text = range(week.start, week.end, now, zone) + if (current) " · сейчас" else "",
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val data = week.week
        // A week with no channels says so and skips the centers and type line.
        if (data.channels.isEmpty()) {
            Text(
                text = "Солнце и Земля в эти дни не замыкают у вас новых каналов.",
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        } else {
            Text(weekLine(chart, data.channels), color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
            // Optional parts are the defined centers in enum order and the type phrase when the
            // type differs; they are joined with " · " and the first letter is capitalized.
            val extra = listOfNotNull(
                data.centers.takeIf { it.isNotEmpty() }?.let {
                    "определены: ${it.sortedBy { c -> c.ordinal }.joinToString { c -> lowerName(c) }}"
                },
                typeAs(data.type).takeIf { data.type != chart.type },
            )
            if (extra.isNotEmpty()) {
                Text(
                    text = extra.joinToString(" · ").replaceFirstChar { it.uppercase() },
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        week.season?.let {
            val sc = seasonCenterName(it.main)
            // hasSeason is the flag from selectWeekAt; it is true only when the tap also opened
            // this season's row.
            Text(
                text = if (hasSeason) "Это неделя сезона «$sc» — он раскрыт ниже." else "Это неделя сезона «$sc».",
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // The peak paragraph appears only when the week's type differs and the dictionary has text
        // for that change.
        val changeKey = seasonChangeKey(chart.type, data.type)
        changeKey?.let { k -> keys[k]?.let { text ->
            Column(modifier = Modifier.padding(top = 4.dp)) {
                WeekPart("Пик: " + typeAs(data.type), text)
            }
        } }
    }
}

@Composable
internal fun WeekPart(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Markup(text)
    }
}

// Describes which of the chart's gates complete each channel lit by the Sun/Earth transit.
private fun weekLine(chart: Chart, links: List<Pair<ChannelDef, Set<Planet>>>): String {
    // The chart's activated gates, used to tell which channel gates the person brings.
    val gates = chart.activations.map { it.gate }.toSet()
    return links.joinToString("; ") { (def, planets) ->
        val who = planets.joinToString(" и ") { if (it == Planet.SUN) "Солнце" else "Земля" }
        // A gate counts as sky when the chart lacks it, or for every gate when both Sun and Earth
        // light the channel. Example: a channel with gates 1 and 8, chart holding 8, Sun only: sky
        // is [1] and yours is [8], giving "Солнце в 1-х + ваши 8-е → канал …".
        val sky = listOf(def.a, def.b).filter { !(it in gates && planets.size != 2) }
        // Gates the chart holds that are not already listed as sky; when both bodies light the
        // channel this list is empty and the "целиком у неба" wording is used.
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
    // Reflector charts get no season line here.
    if (chart.type == HdType.REFLECTOR) return
    val seasons = rememberSeasons(chart, now) ?: return
    // The current season, or one that starts within the next two weeks.
    val season = seasons.firstOrNull { now < it.end && it.start < now.plusSeconds(1209600L) } ?: return
    val texts = rememberSubject("type.transits-season")
    val started = now >= season.start
    val name = lowerName(season.pattern.main)
    val line = if (started) {
        "Идёт ваш сезон: $name — до ${day(season.end, now, zone)}"
    } else {
        "Скоро ваш сезон: $name — ${range(season.start, season.end, now, zone)}"
    }
    // The item id "now-season" is what openId is compared against to decide whether this row is
    // expanded; the note points to the Seasons tab.
    NowRow(
        NowItem(
            "now-season",
            transitCenterColor(season.pattern.main),
            line,
            texts[seasonAccentKey(season.pattern.main, chart.type)],
            note = "Неделя за неделей — во вкладке «Сезоны».",
        ),
        openId,
        pick,
    )
}

internal fun seasonChannelTitle(key: String): String {
    // Key plus the channel's name when Content has an entry for it, otherwise the bare key.
    val text: ChannelText? = Content.channel(key)
    return text?.let { "$key ${it.name}" } ?: key
}
