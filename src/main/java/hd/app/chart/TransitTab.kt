/*
 * Builds the transits tab: a week-long calendar of how transits define the chart's open centres
 * and bridge its gaps, followed by a reading chosen by type. TransitCalendar gets the week's spans
 * off the main thread, or takes them ready-made, and turns them into periods with periodsOf. It
 * then draws one StripRow for gaps and one per open centre, each folding out into PeriodDetails
 * with channel times and expandable ChannelTransitCard texts. A single saveable fold string is
 * shared by the strips and the weather sections below them, so one branch is picked at a time
 * unless LocalFoldsOpen opens them all. Helpers such as rangeText, whenText and untilText render
 * instants in Russian, relative to now and to the week's bounds.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChannelLink
import hd.app.data.Content
import hd.app.data.GateSide
import hd.app.data.LinkKind
import hd.app.data.SkyLines
import hd.app.data.TransitSpan
import hd.app.data.TransitWeek
import hd.app.data.WeatherTerm
import hd.app.data.bridgeKind
import hd.app.data.speedGroup
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Authority
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Names
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val CHANNEL_SUBJECT = "type.transits-channel"
private const val GAP = "gap"
/**
 * Subject of the extra text shown under the type reading, looked up only for charts that have
 * gaps.
 */
const val SPLIT = "type.transits-split"
/**
 * Fixed 24-hour clock times, formatted in whatever zone each caller passes.
 */
private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Label column width, reserved by both DayScale and StripRow so the day columns sit exactly above
 * the strips. Its dp value is also passed as a plain Int to the picture modifiers.
 */
private val LABEL: Dp = 96.dp

@Composable
fun TransitTab(chart: Chart) {
    // Reflectors get an extra preface before the calendar, contrasting it with the one-Moon lunar
    // calendar.
    if (chart.type == HdType.REFLECTOR) {
        Text(
            "«Лунный календарь» показывает одну Луну на месяц вперёд. Здесь — все транзиты вместе, на неделю: " +
                "Луна меняется за часы, остальные держатся от нескольких часов до нескольких недель, а вместе " +
                "они иногда замыкают то, чего ни одна не замкнёт в одиночку. Решение вы по-прежнему выдерживаете лунным циклом.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 12.dp),
        )
    }
    // A locked account sees the subscriber teaser instead of the calendar, but the reading below
    // is still shown.
    if (!Account.unlocked) {
        ForSubscribers("Календарь транзитов на неделю")
    } else {
        TransitCalendar(chart)
    }

    // Reflectors get no per-type reading below the calendar.
    if (chart.type == HdType.REFLECTOR) return
    // Reflectors have already returned above, so the else branch covers Generators and Manifesting
    // Generators.
    val subject = when (chart.type) {
        HdType.MANIFESTOR -> "type.manifestor-transits"
        HdType.PROJECTOR -> "type.projector-transits"
        else -> "type.generator-transits"
    }
    // The intro is looked up under "<subject> part=intro view=full". A missing entry gives null,
    // and the placeholder line is shown instead.
    val intro = rememberSubject(subject)["$subject part=intro view=full"]
    Text(
        "Как читать погоду",
        color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 28.dp),
    )
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (intro == null) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            Markup(intro)
        }
    }
    // The split text is only looked up for charts with gaps, and nothing is drawn if its entry is
    // missing.
    if (TransitWeek.hasGaps(chart)) {
        val split = rememberSubject(SPLIT)["type.transits-split part=intro view=full"]
        if (split != null) {
            Column(
                modifier = Modifier.padding(top = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Markup(split)
            }
        }
    }
}

@Composable
fun TransitCalendar(
    chart: Chart,
    /** Уже вычисленные транзиты: если они переданы, заново их не считают. */
    list: List<TransitSpan>? = null,
    /** Центр, чья ветка открыта в самом начале. */
    center: Center? = null,
    /** Открыть в самом начале ветку разрыва. */
    gap: Boolean = false,
) {
    // Zone and date are remembered, so the week stays anchored to the day the calendar first
    // entered composition, even after midnight passes.
    val zone = remember { ZoneId.systemDefault() }
    val date = remember { LocalDate.now(zone) }
    // The window is [from, to): local midnight today up to local midnight seven days later. With a
    // clock change inside the week it is not exactly 168 hours.
    val from = date.atStartOfDay(zone).toInstant()
    val to = date.plusDays(7L).atStartOfDay(zone).toInstant()
    // The state restarts when list, chart or date change. With a supplied list it starts as that
    // list, so the loading text is never shown.
    val spans = produceState<List<TransitSpan>?>(list, list, chart, date) {
        // When transits were passed in, they are used as they are, so nothing is
        // recomputed.
        if (list != null) { value = list; return@produceState }
        // Resetting to null first makes a recomputation for a new chart or date show the loading
        // line instead of the previous week's spans.
        value = null
        // The span calculation for [from, to) runs on Dispatchers.Default rather than on the UI
        // thread.
        value = withContext(Dispatchers.Default) { transitCalendarSpans(chart, from, to) }
    }.value

    // Everything below needs the spans, so until they arrive only the loading line is shown.
    if (spans == null) {
        Text("Считаю транзиты на неделю…", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    // Now is read once per composition and shared by every strip, marker and text, so they all
    // agree on the current instant.
    val now = Instant.now()
    val reflector = chart.type == HdType.REFLECTOR
    // Для рефлектора погоду не считают.
    val weather by produceState<WeatherExtras?>(null, chart, date, reflector) {
        // For a reflector, weather stays null. That leaves light and lightBridge empty and drops
        // the weather sections further down.
        if (reflector) return@produceState
        value = withContext(Dispatchers.Default) { transitCalendarExtras(chart, from, to) }
    }
    // Only centres the chart leaves undefined get a strip. Their order follows the Center enum.
    val visible = Center.entries.filter { chart.definition.isDefined(it).not() }
    // Раскрыта одна ветка: открытие следующей закрывает предыдущую.
    var fold by rememberSaveable {
        // Fold holds "gap", a Center name, or null. When both gap and center are passed, gap wins.
        mutableStateOf(if (gap) "gap" else center?.name) }
    // Only reflectors get the current-span card above the scale.
    if (reflector) NowTransit(chart, spans, now, zone, from, to)
    // Weather terms are keyed by (centre, period start). They are recomputed only when spans or
    // weather change, and stay empty until weather has been computed.
    val light: Map<Pair<Center, Instant>, WeatherTerm> = remember(spans, weather) {
        weather?.let { voicedPeriods(visible, spans, it, now, to) } ?: emptyMap() }
    val lightBridge: Map<Instant, WeatherTerm> = remember(spans, weather) {
        weather?.let { voicedBridges(spans, it, now, to) } ?: emptyMap() }
    DayScale(date)
    if (TransitWeek.hasGaps(chart)) {
        // A branch is open when it is the picked one or LocalFoldsOpen forces every branch open.
        // Clicking an open branch clears fold; clicking a closed one replaces whatever was picked.
        val folded = LocalFoldsOpen.current || fold == "gap"
        val periods = remember(spans) {
            // Gap periods are runs of spans with at least one bridged gap. A channel is listed in
            // them only when it appears in that span's bridgeChannels.
            periodsOf(spans, { it.bridged > 0 }) { span, channel ->
                channel.key in span.bridgeChannels }
        }
        StripRow(Palette.bridge, "Разрыв", periods, from, to, now, folded, Modifier.foldStart("gap", fold == "gap", true),
                onClick = { fold = if (folded) null else "gap" })
        AnimatedVisibility(visible = folded, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            // Reflectors get no per-period diagram. Others get the bridge voice built from
            // lightBridge.
            val details = if (reflector) null else bridgeDetails(chart, lightBridge, spans, now)
            PeriodDetails(periods, "На этой неделе транзиты ваш разрыв не закрывают.", now, zone, from, to, chart,
                weather?.sky, details)
            FoldEnd("gap")
        }
    }
    visible.forEach { center ->
        val folded = LocalFoldsOpen.current || fold == center.name
        // Periods are cached per centre and rebuilt only when the spans change.
        val periods = remember(center, spans) { centerPeriods(center, spans) }
        StripRow(centerColor(center), centerName(center), periods, from, to, now, folded,
            Modifier.foldStart(center.name, fold == center.name, true),
            onClick = { fold = if (folded) null else center.name })
        AnimatedVisibility(visible = folded, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            val details = if (reflector) null else centerDetails(center, light, now)
            PeriodDetails(periods, "На этой неделе транзиты этот центр не определяют: он остаётся открытым.", now, zone, from, to,
                chart, weather?.sky, details)
            FoldEnd(center.name)
        }
    }
    if (!reflector) {
        Column(modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The same fold value and its setter are passed down, so the strips and these weather
            // sections compete for the single picked branch.
            WeatherNow(chart, spans, weather, now, zone, from, to, fold, { fold = it }) {
                SeasonSoon(chart, now, zone, fold) { fold = it }
                WeatherToday(chart, weather, now, zone, fold) { fold = it }
                WeatherLong(chart, weather, now, zone, fold) { fold = it }
            }
        }
    }
}

// Card for the span active at `now`: bridged gaps and defined centres with their end times,
// or the next span that defines a centre when nothing is defined now.
@Composable
private fun NowTransit(chart: Chart, list: List<TransitSpan>, now: Instant, zone: ZoneId, since: Instant, to: Instant) {
    // Nothing is drawn when no span covers now. Spans are treated as half-open: start inclusive,
    // end exclusive.
    val span = list.firstOrNull { now >= it.start && now < it.end } ?: return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.channelEmpty).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Сейчас", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (span.bridged > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(Palette.bridge)
                // With several gaps the header counts how many this span closes, e.g. "Закрыто
                // разрывов: 1 из 2". With a single gap it just says the gap is closed.
                val gaps = TransitWeek.gapCount(chart)
                val head = if (gaps > 1) "Закрыто разрывов: ${span.bridged} из $gaps" else "Разрыв закрыт"
                // periodsOf with counts always false yields gap periods without channels;
                // untilText needs only the end of the one covering now.
                Text("  $head — до ${untilText(periodsOf(list, { it.bridged > 0 }, { _, _ -> false }), now, zone, to)}", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        // The else branch also runs for a span that bridges a gap but defines no centre; its loop
        // then draws nothing.
        if (span.centers.isEmpty() && span.bridged == 0) {
            Text("Транзиты не определяют ни одного вашего открытого центра.", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
            // The hint names the first later span that defines any centre. If no such span exists,
            // the hint is omitted.
            list.firstOrNull { it.start > now && it.centers.isNotEmpty() }?.let { next ->
                Text("Ближайшее — ${whenText(next.start, now, zone)}: ${centersText(next.centers)}.", color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        } else {
            // Centres are listed in enum order. Each end time comes from that centre's merged
            // period, which can outlast the current span.
            span.centers.sortedBy { it.ordinal }.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(centerColor(c))
                    Text("  ${centerName(c)} — до ${untilText(centerPeriods(c, list), now, zone, to)}", color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}

private val RU = Locale.forLanguageTag("ru")
// Шкала из семи дней, начиная с «сегодня»: краткое название дня + число,
// равными колонками; первый день (сегодня) выделен цветом и начертанием.
@Composable
fun DayScale(today: LocalDate) {
    // Seven labels starting today, each the short Russian weekday on one line over the day of
    // month on the next.
    val days = (0..6).map { offset ->
        val date = today.plusDays(offset.toLong())
        "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)}\n${date.dayOfMonth}"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .scalePicture(days, true, LABEL.value.toInt(), 20),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Leading spacer matching StripRow's label column.
        Box(Modifier.width(LABEL))
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            days.forEachIndexed { index, day ->
                Text(
                    day,
                    modifier = Modifier.weight(1f),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    color = if (index == 0) Palette.text else Palette.textMuted,
                    fontWeight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // The trailing 20 dp matches StripRow's arrow (4 dp padding plus a 16 dp icon), so the
        // seven columns span the same width as the strip canvas.
        Box(Modifier.width(20.dp))
    }
}

/** One labelled row: a dot + name, then a period strip filling the rest, then an expand arrow. */
@Composable fun StripRow(color: Color, name: String, periods: List<Period>, from: Instant, to: Instant,
    now: Instant, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Window length in seconds, e.g. 604800 for a week with no clock change.
    val span = (to.epochSecond - from.epochSecond).toFloat()
    val channelEmpty = Palette.channelEmpty
    val background = Palette.background
    val text = Palette.text
    // A centre or gap with no periods this week gets a muted label.
    val empty = periods.isEmpty()
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.width(LABEL), verticalAlignment = Alignment.CenterVertically) {
            Dot(color, 0.dp); Text(" $name", color = if (empty) Palette.textMuted else Palette.text,
                fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = centered)
        }
        // Position of an instant as a fraction of the from..to span
        val frac = { t: Instant -> (t.epochSecond - from.epochSecond).toDouble() / span }
        // The picture modifier receives the same bars, as start and end fractions of the window,
        // together with the fraction for now.
        Canvas(Modifier.weight(1f).height(16.dp).stripPicture(channelEmpty,
            periods.map { Triple(frac(it.start), frac(it.end), color) }, 7, frac(now), text,
            LABEL.value.toInt())) {
            val r = CornerRadius(3.dp.toPx())
            drawRoundRect(channelEmpty, cornerRadius = r)
            for (p in periods) {
                // Bars are placed by seconds elapsed since from over span. For example, a period
                // starting 36 h into a 604800 s week begins at 129600/604800 ≈ 0.214 of the canvas
                // width.
                val x0 = (p.start.epochSecond - from.epochSecond) / span * size.width
                val x1 = (p.end.epochSecond - from.epochSecond) / span * size.width
                // Width is held at 2 px or more, so very short periods remain visible.
                drawRoundRect(color, Offset(x0, 0f), Size(maxOf(x1 - x0, 2f), size.height), r)
            }
            // Six separators at i/7 of the width mark day boundaries. They are drawn over the bars
            // in the background colour.
            for (i in 1 until 7) drawLine(background, Offset(size.width * i / 7, 0f),
                Offset(size.width * i / 7, size.height), 1.dp.toPx())
            val nx = (now.epochSecond - from.epochSecond) / span * size.width
            // The now marker overhangs the strip by 3 px above and below, and is drawn last so it
            // sits on top.
            drawLine(text, Offset(nx, -3f), Offset(nx, size.height + 3f), 2.dp.toPx())
        }
        Icon(if (selected) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null,
            Modifier.padding(start = 4.dp).size(16.dp), tint = Palette.textMuted)
    }
}

// ────────────────────────────────────────────────────────────────────────────


@Composable
fun PeriodDetails(
    periods: List<Period>, none: String, now: Instant, zone: ZoneId,
    from: Instant, to: Instant,
    chart: Chart? = null, lines: SkyLines? = null,
    // Необязательная мини-карта для каждого периода.
    diagram: (@Composable (Period) -> Unit)? = null,
    // Отдаётся ПОСЛЕ всех периодов, одним блоком.
    footer: @Composable (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty list shows only the caller's message, followed by the divider.
        if (periods.isEmpty()) {
            Text(
                text = none, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        for (period in periods) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = rangeText(period.start, period.end, now, zone, from, to, true),
                    color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                // Сначала каналы с ещё не закончившимися окнами, потом прошедшие —
                // .sortedBy стабилен, так что внутри каждой группы сохраняется
                // исходный порядок.
                val sorted = period.channels.sortedBy { c ->
                    if (c.windows.any { it.second > now }) 0 else 1
                }
                // A channel is active when now lies inside one of its half-open windows. Active
                // channels get a heavier title and unmuted times.
                for (c in sorted) {
                    // Канал активен, если сейчас попадает в одно из его окон.
                    val active = c.windows.any { (s, e) ->
                        now >= s && now < e
                    }
                    // Раскрытие карты транзита канала — ключ включает канал,
                    // вид связи и начало периода.
                    val expanded = rememberSaveable(c.key, c.link?.kind, period.start.epochSecond) {
                        // Starts collapsed. The saveable is keyed by channel, link kind and period
                        // start, so the same channel in another period or with another link kind
                        // keeps its own toggle.
                        mutableStateOf(false)
                    }
                    // A row expands only when a chart is given and the channel has a link.
                    // Otherwise it is not clickable and shows no arrow.
                    val canExpand = chart != null && c.link != null
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .then(if (canExpand) Modifier.clickable { expanded.value = !expanded.value } else Modifier),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Channels not counted as the chart's own get the " · у всех"
                                // suffix.
                                Text(
                                    text = channelTitle(c.key) + if (c.own) "" else " · у всех",
                                    color = Palette.text, fontSize = 12.sp,
                                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                                )
                                Text(
                                    text = channelTimes(c, now, zone, from, to),
                                    color = if (active) Palette.text else Palette.textMuted,
                                    fontSize = 11.sp, lineHeight = 15.sp,
                                )
                            }
                            if (canExpand) {
                                Icon(
                                    if (expanded.value) Icons.Filled.KeyboardArrowUp
                                    else Icons.Filled.KeyboardArrowDown,
                                    contentDescription = if (expanded.value) "Свернуть"
                                        else "Как этот канал действует на вас",
                                    modifier = Modifier.size(16.dp),
                                    tint = Palette.textMuted,
                                )
                            }
                        }
                        if (canExpand) {
                            // LocalFoldsOpen also reveals the card, even while the row's own
                            // toggle is off.
                            AnimatedVisibility(
                                visible = expanded.value || LocalFoldsOpen.current,
                                enter = expandVertically(animationSpec = tween(200)),
                                exit = shrinkVertically(animationSpec = tween(160)),
                            ) {
                                // canExpand has already checked that chart and link are non-null,
                                // so the !! assertions hold. The depth lambda renders ChannelDepth
                                // for whichever section the card asks for.
                                ChannelTransitCard(
                                    c.key, c.link!!, chart!!,
                                    { part -> ChannelDepth(c.key, c.link!!, chart, c.windows, lines, now, zone, from, to, part) },
                                )
                            }
                        }
                    }
                }
                // An optional per-period diagram follows that period's channel list.
                if (diagram != null) diagram(period)
            }
        }
        // Одноразовая секция — после всех периодов.
        if (footer != null && periods.isNotEmpty()) {
            // The footer appears once, after the last period, and only when at least one period
            // exists.
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { footer() }
        }
    }

    // The divider is drawn in every case, closing the fold even when there are no periods.
    HorizontalDivider(color = Palette.outline)
}

@Composable
fun ChannelTransitCard(key: String, link: ChannelLink, chart: Chart, depth: @Composable (CardSection) -> Unit) {
    val map = rememberSubject("type.transits-channel")
    // The four keys select the card's link, speed, advice and type-change texts. The change key
    // may be null.
    val keys = channelCardKeys(key, link, chart.type, chart.authority)
    val what = map[keys.what]; val fix = map[keys.speed]; val you = map[keys.you]; val chgKey = keys.change; val chg = chgKey?.let { map[it] }
    // Если текстов нет ни по одному ключу, вместо секций показываем заглушку.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(linkCaption(key, link), color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
        // If none of the four keys has text, only the caption and the placeholder show, and the
        // depth sections are skipped as well.
        val hasAny = listOfNotNull(what, fix, you, chg).isNotEmpty()
        if (!hasAny) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            // Depth sections from the caller alternate with the looked-up texts in a set order.
            // Each text part appears only when its entry exists.
            what?.let { Markup(it) }
            depth(CardSection.LOUD)
            depth(CardSection.FIX)
            depth(CardSection.CHEM)
            fix?.let { CardPart("На долго ли", it) }
            depth(CardSection.WHO)
            you?.let { CardPart("Как быть вам", it) }
            chg?.let { CardPart("Если канал меняет ваш тип", it) }
        }
    }
}

/** Ключ текста: префикс темы, отсортированные части и `view=full` через пробел. */
private fun channelCardKeysOf(vararg ss: String) = (listOf("type.transits-channel") + ss.sorted() + "view=full").joinToString(" ")

/**
 * Builds the lookup keys for one channel card from the link, the holder's speed group, the chart's
 * type and authority, and the link's optional change.
 */
fun channelCardKeys(key: String, link: ChannelLink, type: HdType, authority: Authority): ChannelCardKeys {
    val side = link.side?.id
    val linkKeys = when (link.kind) {
        // Parts are sorted before joining, so the argument order does not matter. For channel
        // 12-22 this gives "type.transits-channel channel=12-22 kind=dominance view=full".
        LinkKind.DOMINANCE -> channelCardKeysOf("channel=$key", "kind=dominance")
        else -> channelCardKeysOf("channel=$key", "gate=${link.gate}", "kind=${link.kind.id}", "side=$side")
    }
    val speed = speedGroup(link.holder)
    // For EM links the speed text varies by side; for other kinds it varies by kind. Both use the
    // speed group of link.holder.
    val speedKeys = if (link.kind == LinkKind.EM) channelCardKeysOf("speed=$speed", "side=$side") else channelCardKeysOf("speed=$speed", "kind=${link.kind.id}")
    // The situation covers all three link kinds. For EM and compromise links it carries the side
    // id.
    val situation = when (link.kind) { LinkKind.DOMINANCE -> "dominance"; LinkKind.EM -> "em-$side"; LinkKind.COMPROMISE -> "compromise-$side" }
    // The authority part is its enum name in lower case.
    val typeId = typeId(type); val authId = authority.name.lowercase()
    val youKeys = channelCardKeysOf("situation=$situation", "type=$typeId", "authority=$authId")
    // Without link.change the key is null, and ChannelTransitCard leaves out the type-change part.
    val changeKeys = link.change?.let { channelCardKeysOf("change=$it", "type=$typeId") }
    return ChannelCardKeys(linkKeys, speedKeys, youKeys, changeKeys)
}

@Composable
private fun CardPart(label: String, value: String) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(label, color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold); Markup(value) }

/** Plain-language description of a single channel link. */
private fun linkCaption(key: String, link: ChannelLink): String {
    // The key must be two integers joined by "-", lower gate first, e.g. "12-22" gives low 12 and
    // high 22. Other shapes throw when parsed.
    val nums = key.split("-").map { it.toInt() }
    val (low, high) = nums[0] to nums[1]
    val gate = link.gate
    val where = when (link.side) {
        GateSide.PERSONALITY -> "в личности"
        GateSide.DESIGN -> "в дизайне"
        GateSide.BOTH -> "в личности и в дизайне"
        // A null side contributes no location text.
        null -> ""
    }
    val holder = Names.of(link.holder)
    return when (link.kind) {
        LinkKind.EM -> {
            // This is the channel's other gate: with key "12-22" and gate 12 it is 22. Any gate
            // other than low yields low.
            val other = if (gate == low) high else low
            "У вас $gate-е — $where; $other-е принесло небо, держит: $holder."
        }
        LinkKind.COMPROMISE -> "У вас $gate-е — $where; канал целиком держит небо, дольше всех: $holder."
        LinkKind.DOMINANCE -> "Канал целиком у неба — у всех; дольше всех держит: $holder."
    }
}

/** Short id string for a type. */
private fun typeId(t: HdType): String = when (t) {
    HdType.MANIFESTOR -> "manifestor"
    HdType.PROJECTOR -> "projector"
    HdType.GENERATOR -> "generator"
    // Manifesting Generator uses the short id "mg".
    HdType.MANIFESTING_GENERATOR -> "mg"
    HdType.REFLECTOR -> "reflector"
}

/** Periods while [center] is among the spans' centers; counts the channels with a gate in it. */
fun centerPeriods(center: Center, spans: List<TransitSpan>): List<Period> = periodsOf(
    spans,
    holds = { center in it.centers },
    counts = { _, ch -> GATE_CENTER[ch.a - 1] == center || GATE_CENTER[ch.b - 1] == center },
)

/** Windows collected for one channel (and link kind) within a period. */
private class Entry(
    val key: String,
    val own: Boolean,
    val link: ChannelLink?,
    val windows: MutableList<Pair<Instant, Instant>>,
)

/** Shared period builder: [holds] selects the qualifying spans, [counts] which of their
 *  channels register in the period. Windows of a channel in consecutive spans merge into
 *  one range. */
fun periodsOf(
    spans: List<TransitSpan>,
    holds: (TransitSpan) -> Boolean,
    counts: (TransitSpan, ChannelDef) -> Boolean,
): List<Period> {
    // Periods are collected in span order.
    val out = ArrayList<Period>()
    // start and end bound the current run of consecutive qualifying spans; start is null between
    // runs.
    var start: Instant? = null
    var end: Instant? = null
    // Entries are keyed by "channelKey#linkKind", so one channel seen with two link kinds, or both
    // with and without a link, becomes two entries. Insertion order is kept until the final sort.
    val acc = LinkedHashMap<String, Entry>()

    fun flush() {
        if (start != null) {
            // Each run becomes one Period, with its channels ordered by the start of their first
            // window. Every entry has a window, because one is added as soon as the entry is
            // created.
            out += Period(start!!, end!!, acc.values.map {
                PeriodChannel(it.key, it.own, it.windows.toList(), it.link)
            }.sortedBy { it.windows.first().first })
        }
        // end is not cleared here. It is reassigned on the next qualifying span before it can be
        // read again.
        start = null; acc.clear()
    }

    for (span in spans) {
        // A non-qualifying span closes the run, so two runs separated by it become two periods.
        if (!holds(span)) { flush(); continue }
        if (start == null) start = span.start
        end = span.end
        for (ch in span.channels.filter { counts(span, it) }) {
            val link = span.links[ch.key]
            val k = "${ch.key}#${link?.kind}"
            val item = acc.getOrPut(k) {
                Entry(ch.key, ch.key in span.ownGates, link, mutableListOf())
            }
            // A window extends when it ended exactly where this span starts: [09:00,12:00)
            // followed by [12:00,15:00) becomes [09:00,15:00). If a qualifying span in between
            // lacked the channel, a second window opens.
            if (item.windows.isNotEmpty() && item.windows.last().second == span.start) {
                item.windows[item.windows.lastIndex] = item.windows.last().first to span.end
            } else item.windows += span.start to span.end
        }
    }
    // Closes the run still open after the last span.
    flush()
    return out
}

/** Time ranges of a channel's windows, joined by commas. */
private fun channelTimes(ch: PeriodChannel, now: Instant, zone: ZoneId, from: Instant, to: Instant): String =
    ch.windows.joinToString(", ") { (a, b) ->
        if (now >= a && now < b) "сейчас, до ${if (b >= to) "конца недели и дальше" else whenText(b, now, zone)}"
        else rangeText(a, b, now, zone, from, to, false)
    }

/** A time range relative to now: a past one reads as "ended" or "was:", a current or
 *  future one as start – end, optionally followed by its length. */
private fun rangeText(a: Instant, b: Instant, now: Instant, zone: ZoneId,
                      from: Instant, to: Instant, withLength: Boolean): String = when {
    // A past range that began at or before from reads "закончился" plus its end. One that began
    // inside the week reads "было: " plus the same text rebuilt with from as now, so its day names
    // count from the week's first day.
    b <= now -> "${if (a <= from) "закончился " else "было: "}${
        if (a <= from) whenText(b, now, zone) else rangeText(a, b, from, zone, from, to, withLength)}"
    else -> {
        // A range that started at or before from reads "уже идёт" instead of a start time, and it
        // never gets a length.
        val begin = if (a <= from) "уже идёт" else whenText(a, now, zone)
        val end = when {
            // Ends at or after to read "дольше недели".
            b >= to -> "дольше недели"
            // A same-day range inside the week prints only the end's clock time, joined by an
            // unspaced dash. E.g. today 14:00 to 18:30, viewed earlier, gives "сегодня в
            // 14:00–18:30 · 4 ч" with the length on and hours truncated.
            a > from && a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate() ->
                CLOCK.format(b.atZone(zone))
            else -> whenText(b, now, zone)
        }
        "$begin${if (a > from && b < to && a.atZone(zone).toLocalDate() ==
                b.atZone(zone).toLocalDate()) "–" else " – "}$end" +
            if (withLength && (a > from) && (b < to)) " · ${lengthText(Duration.between(a, b))}" else ""
    }
}

fun untilText(periods: List<Period>, now: Instant, zone: ZoneId, to: Instant): String {
    // Only a period covering now, start inclusive and end exclusive, has an end to report.
    val cur = periods.firstOrNull { now >= it.start && now < it.end }
    // With no such period the text is "?".
    val end = cur?.end ?: return "?"
    return if (end >= to) "конца недели и дальше"
           else whenText(end, now, zone)
}

/**
 * An 8 dp filled circle. StripRow passes a zero offset; other callers get a 1.5 dp downward shift.
 */
@Composable
private fun Dot(color: Color, offsetY: Dp = 1.5.dp) = Box(
    Modifier
        .dotPicture(color)
        .offset(y = offsetY)
        .size(8.dp)
        .clip(CircleShape)
        .background(color)
)

/** The color used by the chart for a center's brightness. */
private fun centerColor(c: Center) = when (c) {
    Center.HEAD -> Palette.centerHead
    Center.AJNA -> Palette.centerAjna
    Center.THROAT -> Palette.centerThroat
    Center.G -> Palette.centerG
    Center.HEART -> Palette.centerHeart
    Center.SPLEEN -> Palette.centerSpleen
    Center.SOLAR_PLEXUS -> Palette.centerSolar
    Center.SACRAL -> Palette.centerSacral
    Center.ROOT -> Palette.centerRoot
}

private fun centerName(c: Center): String = when (c) {
    // Two centres get their own names here; the rest come from Names.of.
    Center.SPLEEN -> "Селезёнка"
    Center.SOLAR_PLEXUS -> "Сплетение"
    else -> Names.of(c)
}

/**
 * Centres are listed in enum order, lower-cased and joined with the default ", " separator.
 */
private fun centersText(centers: Set<Center>): String =
    centers.sortedBy { it.ordinal }.joinToString { Names.of(it).lowercase() }

/**
 * Shows the key followed by the channel's content name, or the bare key if Content has no entry
 * for it.
 */
private fun channelTitle(key: String) = Content.channel(key)?.let { "$key ${it.name}" } ?: key
private fun lengthText(d: Duration): String = d.toHours().let {
    // Hours are truncated, and anything under a day shows at least 1 hour: 30 min gives "1 ч", 50
    // h gives "2 д 2 ч".
    if (it < 24) "${maxOf(it, 1L)} ч" else "${it / 24} д ${it % 24} ч"
}
private fun whenText(t: Instant, now: Instant, zone: ZoneId): String {
    // Days are compared as local dates in the given zone, so "today" means now's calendar day
    // there.
    val date = t.atZone(zone).toLocalDate(); val today = now.atZone(zone).toLocalDate()
    // Yesterday, today and tomorrow get words. Other days get the short weekday, the day number
    // and the short month without a trailing dot.
    val day = when (date) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        today.minusDays(1) -> "вчера"
        else -> "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)} ${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, RU).trimEnd('.')}"
    }
    // The time of day is always appended, e.g. "завтра в 09:30".
    return "$day в ${CLOCK.format(t.atZone(zone))}"
}

/**
 * Internal wrappers give the rest of the module access to these private helpers under
 * transit-prefixed names.
 */
@Composable
internal fun TransitDot(color: Color, offsetY: Dp = 1.5f.dp) = Dot(color, offsetY)

internal fun transitCenterColor(c: Center) = centerColor(c)

internal fun transitCenterName(c: Center) = centerName(c)

internal fun transitWhen(t: Instant, now: Instant, zone: ZoneId) = whenText(t, now, zone)

/**
 * This variant always omits the length suffix.
 */
internal fun transitRange(a: Instant, b: Instant, now: Instant, zone: ZoneId, from: Instant, to: Instant) =
    rangeText(a, b, now, zone, from, to, withLength = false)

private fun calendarSpans(state: State<List<TransitSpan>>) = state.value

/** Срок погоды: медленный прогон вокруг начала периода или, без него, длина самого периода. */
private fun voiceTerm(run: Pair<Instant, Instant>?, p: Period): WeatherTerm =
    if (run != null) WeatherTerm.ofSlow(Duration.between(run.first, run.second))
    else WeatherTerm.ofFast(Duration.between(p.start, p.end))

/** Сроки погоды для ещё не закончившихся периодов открытых центров до [to]. */
private fun voicedPeriods(centers: List<Center>, spans: List<TransitSpan>, extras: WeatherExtras,
                          now: Instant, to: Instant): Map<Pair<Center, Instant>, WeatherTerm> =
    centers.flatMap { c ->
        centerPeriods(c, spans).filter { it.end > now && it.start < to }
            .map { p -> (c to p.start) to voiceTerm(extras.slow.run(c, p.start), p) }
    }.toMap()

/** Сроки погоды для ещё не закончившихся периодов разрыва до [to]. */
private fun voicedBridges(spans: List<TransitSpan>, extras: WeatherExtras, now: Instant, to: Instant): Map<Instant, WeatherTerm> =
    periodsOf(spans, { it.bridged > 0 }, { _, _ -> false }).filter { it.end > now && it.start < to }
        .associate { p -> p.start to voiceTerm(extras.slow.bridge(p.start), p) }

/**
 * Returns the bridge content built by TransitCalendarBridgeContent, which PeriodDetails uses as
 * its per-period diagram for the gap branch.
 */
private fun bridgeDetails(chart: Chart, voiced: Map<Instant, WeatherTerm>, all: List<TransitSpan>, now: Instant): @Composable (Period) -> Unit =
    TransitCalendarBridgeContent(chart, voiced, all, now)

/**
 * Same role for a centre's branch, using the terms keyed by that centre and period start.
 */
private fun centerDetails(center: Center, voiced: Map<Pair<Center, Instant>, WeatherTerm>, now: Instant): @Composable (Period) -> Unit =
    TransitCalendarPeriodVoiceContent(center, voiced, now)

/** Фаза периода относительно [now] — как в ключах текстов погоды. */
private fun voicePhase(p: Period, now: Instant) = when {
    // A period ending exactly at now already reads "after", matching the half-open ranges used
    // elsewhere.
    now < p.start -> "enter"
    now >= p.end -> "after"
    else -> "middle"
}

/** Голос погоды для периода разрыва: текст по виду моста и сроку, затем по фазе. */
@Composable
internal fun BridgeVoice(chart: Chart, p: Period, term: WeatherTerm?, all: List<TransitSpan>, now: Instant) {
    // Without a weather term for this period nothing is drawn.
    term ?: return
    // The bridge kind comes from the first bridging span that overlaps the period. If none
    // overlaps, nothing is drawn.
    val span = all.firstOrNull { it.bridged > 0 && it.end > p.start && it.start < p.end } ?: return
    val map = rememberSubject(BRIDGE_SUBJECT)
    // Two independent texts: one keyed by bridge kind and term, then one by term and phase. Either
    // may be missing.
    map[bridgeKey(bridgeKind(chart, span), term)]?.let { Markup(it) }
    map[bridgePhaseKey(term, voicePhase(p, now))]?.let { Markup(it) }
}

/** Тема текстов о погоде периода центра. */
const val CENTER_SUBJECT = "type.transits-center"

/** Голос погоды для периода центра: текст по центру и сроку, затем по фазе. */
@Composable
internal fun PeriodVoice(center: Center, p: Period, term: WeatherTerm?, now: Instant) {
    // Without a weather term the centre's period gets no voice.
    term ?: return
    val map = rememberSubject(CENTER_SUBJECT)
    // The first text depends on the centre and the term's id; the second, drawn after it, on the
    // term's id and the period's phase.
    map[weatherKey(CENTER_SUBJECT, listOf("center=${subjectId(center)}", "dur=${term.id}"))]?.let { Markup(it) }
    map[weatherKey(CENTER_SUBJECT, listOf("dur=${term.id}", "phase=${voicePhase(p, now)}"))]?.let { Markup(it) }
}

/** Погода сейчас под календарём: переданные разделы и ночь для открытых центров. */
@Composable
private fun WeatherNow(chart: Chart, all: List<TransitSpan>, extras: WeatherExtras?, now: Instant, zone: ZoneId,
                       from: Instant, to: Instant, picked: String?, pick: (String?) -> Unit, content: @Composable () -> Unit) {
    // Sections passed by the caller come first. The night section follows, covering every centre
    // the chart leaves undefined.
    content()
    NightFold(all, extras, Center.entries.filter { !chart.definition.isDefined(it) }, now, zone, picked, pick)
}

private fun calendarWeather(state: State<WeatherExtras>) = state.value

private fun setCalendarText(state: MutableState<String>, s: String) {
    state.value = s
}
