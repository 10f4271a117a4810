/*
 * Renders a chart's moon tab: an intro text, a card for the moon span that contains the current
 * moment, and, for unlocked accounts, a legend, an hour scale and one foldable row per day for
 * MoonMonth.DAYS days starting today. The spans are either passed in or computed once on
 * Dispatchers.Default by moonTabSpans, over the window from today's local midnight to DAYS days
 * later. Until they arrive, only a placeholder is shown. Each day row takes the spans that overlap
 * its day, clips them to the day's bounds and draws them as stripes colored by type. Tapping a row
 * makes it the single open day, whose details list the closing spans, with channels that open one
 * at a time; both fold states survive recreation through rememberSaveable.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import hd.app.data.Account
import hd.app.data.Content
import hd.app.data.MoonMonth
import hd.app.data.MoonSpan
import hd.app.data.shortType
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Names
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.putJsonArray

/**
 * Legend filters this fixed list rather than iterating the set it receives, so legend order never
 * depends on set iteration order; it holds every HdType that typeColor maps.
 */
private val TYPE_ORDER =
    listOf(
        HdType.PROJECTOR, HdType.MANIFESTOR,
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR, HdType.REFLECTOR,
    )

/**
 * Лунная вкладка: что Луна замыкает сейчас и календарь на 28 дней вперёд.
 * [list] — готовые интервалы; если их нет, они считаются здесь.
 */
@Composable
fun MoonTab(chart: Chart, list: List<MoonSpan>? = null) {
    // zone and today are remembered once, so the 28-day window does not shift if midnight passes
    // while the tab stays composed; now, in contrast, is re-read on every recomposition.
    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    // Интервалы на 28 дней считаются в фоне; переданный список не пересчитывается.
    val loaded by produceState(list, chart, today) {
        // Publishing list first lets a passed-in list show at once; when list is null the state
        // stays null until the background result lands, which keeps the placeholder below on
        // screen. The block restarts whenever list, chart or today changes.
        value = list
        if (list != null) return@produceState
        val from = today.atStartOfDay(zone).toInstant()
        // The end is the local midnight DAYS days later, e.g. DAYS = 28 from the 1st gives [1st
        // 00:00, 29th 00:00). Using atStartOfDay per date, not fixed hour counts, keeps both
        // bounds on local midnights across DST changes.
        val to = today.plusDays(MoonMonth.DAYS.toLong()).atStartOfDay(zone).toInstant()
        value = withContext(Dispatchers.Default) { moonTabSpans(chart, from, to) }
    }
    // Раскрытая строка дня; сегодня раскрыта сразу, null — всё свёрнуто.
    var openDay by rememberSaveable { mutableStateOf<String?>(today.toString()) }
    Text(
        "Луна обходит весь круг за 27–28 дней. Когда она встаёт туда, где вашей карте не хватает одной половины канала, канал замыкается — и на несколько часов вы проживаете себя иначе: с определёнными центрами, другим типом. Через месяц всё повторяется. Поэтому большое решение рефлектору удобно выдержать целый круг и смотреть, как оно звучит в разные дни.",
        color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp,
    )
    // The intro text above is composed even while loading; this early return stops everything
    // after it until the spans are ready.
    val spans = loaded ?: run {
        Text("Считаю лунный месяц…", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    val now = Instant.now()
    // NowCard draws nothing when no span contains now.
    NowCard(spans, now, zone)
    // Полный календарь — только по подписке.
    if (!Account.unlocked) {
        ForSubscribers("Лунный календарь на 28 дней")
        return
    }
    // The legend only gets types that actually occur among the loaded spans.
    Legend(spans.map { it.type }.toSet())
    HourScale()
    for (d in 0 until MoonMonth.DAYS) {
        val day = today.plusDays(d.toLong())
        val from = day.atStartOfDay(zone).toInstant()
        val to = day.plusDays(1).atStartOfDay(zone).toInstant()
        // Overlap uses strict comparisons: a span ending exactly at this day's midnight start is
        // left out, and so is one starting exactly at its end. A span that crosses midnight
        // appears in both rows.
        val inDay = spans.filter { it.end > from && it.start < to }
        // При печати раскрыты все дни, иначе — только выбранный.
        val printed = LocalFoldsOpen.current
        // onClick relies on openHere, so tapping the open day closes it and tapping another day
        // replaces it; only one day key is ever held.
        val openHere = printed || openDay == day.toString()
        DayRow(
            date = day,
            isToday = d == 0,
            spans = inDay,
            dayStart = from,
            dayEnd = to,
            now = now,
            openHere = openHere,
            modifier = Modifier.foldStart(day.toString(), openDay == day.toString(), true),
            onClick = { openDay = if (openHere) null else day.toString() },
        )
        AnimatedVisibility(
            visible = openHere,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            // В раскрытом дне — только интервалы, где что-то замкнуто.
            DayDetails(inDay.filter { it.channels.isNotEmpty() }, from, to, zone)
            // Gets the same day key that foldStart received on the row, which pairs the start and
            // end of this fold.
            FoldEnd(day.toString())
        }
    }
}

/**
 * «Сейчас»: интервал, в котором находится [now], а если в нём ничего не
 * замкнуто — ближайшее замыкание после него.
 */
@Composable
private fun NowCard(spans: List<MoonSpan>, now: Instant, zone: ZoneId) {
    // Containment is half-open [start, end), so a moment equal to a span's end belongs to the next
    // span. If no span contains now, for instance after the window end, the whole card is omitted.
    val m = spans.firstOrNull { now >= it.start && now < it.end } ?: return
    val bg = Palette.channelEmpty
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "",
            color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        if (m.channels.isEmpty()) {
            Text(
                "Луна не замыкает ни одного вашего канала — вы открыты целиком, как обычно.",
                color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
            )
            // Scans in list order for the first span that starts strictly after now and closes at
            // least one channel; if there is none, only the sentence above is shown.
            spans.firstOrNull { it.start > now && it.channels.isNotEmpty() }?.let { n ->
                Text(
                    "Ближайшее замыкание — ${whenText(n.start, now, zone)}: " +
                        "${n.channels.joinToString { channelTitle(it.key) }}.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
            // Column is inline, so this return leaves NowCard itself, skipping the channel list,
            // end time, centers and type lines.
            return
        }
        for (ch in m.channels) {
            Text(channelTitle(ch.key),
                color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // This line shows when the current span ends, with a day prefix chosen relative to now.
        Text(
            "" + whenText(m.end, now, zone),
            color = Palette.textMuted, fontSize = 13.sp,
        )
        Text(
            "Определены: ${centersText(m)}",
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )
        TypeLine(m.type)
    }
}

/**
 * Шкала часов над строками [DayRow]: слева та же колонка подписей, справа —
 * место под стрелку строки, чтобы шкала стояла точно над полосками.
 */
@Composable
private fun HourScale() {
    // Each hour label is left-aligned in one of four equal quarters of the strip area, so it
    // starts at the x position of its hour under DayRow's linear time-to-x mapping.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp)
            .scalePicture(listOf("0", "6", "12", "18"), false, LABEL_WIDTH.value.toInt(), 20),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(LABEL_WIDTH))  // та же колонка, что у подписей строк
        Box(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (h in listOf("0", "6", "12", "18")) {
                    Text(
                        h,
                        color = Palette.textMuted,
                        fontSize = 10.sp,
                        modifier = Modifier.weight(1f),  // четыре равных сектора суток
                    )
                }
            }
        }
        // Matches DayRow's trailing arrow, which has 4dp start padding plus a 16dp size, so 20dp
        // in total.
        Box(Modifier.width(20.dp))  // место под стрелку строки
    }
}

/**
 * Draws one day's label and a timeline strip. spans are all spans overlapping the day; only those
 * that close channels get a stripe, clipped to [dayStart, dayEnd).
 */
@Composable
private fun DayRow(
    date: LocalDate,
    isToday: Boolean,
    spans: List<MoonSpan>,
    dayStart: Instant,
    dayEnd: Instant,
    now: Instant,
    openHere: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val wd = date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)
    // The day length comes from the real bounds, so a 23- or 25-hour DST day still spans the full
    // strip width; a normal day gives 86400 seconds.
    val total = (dayEnd.epochSecond - dayStart.epochSecond).toFloat()
    val bg = Palette.channelEmpty
    val line = Palette.text
    // Цвет типа для каждого интервала, по тем же индексам, что и spans.
    val typeColors = spans.map { typeColor(it.type) }
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val label =
            if (isToday) ""
            else "$wd ${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, RU).trimEnd(*charArrayOf())}"
        val emphasis = if (isToday || openHere) FontWeight.SemiBold else FontWeight.Normal
        // The label is muted when no span in this day closes a channel.
        Text(
            label, color = if (spans.any { it.channels.isNotEmpty() }) Palette.text else Palette.textMuted,
            fontSize = 12.sp, fontWeight = emphasis,
            modifier = Modifier.width(LABEL_WIDTH),
        )
        // Доля суток от начала дня до момента t.
        fun frac(t: Instant) = (t.epochSecond - dayStart.epochSecond).toDouble() / total
        // The stripes handed to stripPicture are start fraction, end fraction and color triples
        // for the same spans and clipping that the Canvas below draws.
        val open = spans.indices.filter { spans[it].channels.isNotEmpty() }
        val stripes =
            open.map { i ->
                Triple(frac(maxOf(spans[i].start, dayStart)),
                    frac(minOf(spans[i].end, dayEnd)), typeColors[i])
            }
        // The now fraction is only computed for today's row; other rows pass null.
        val nowFrac = if (isToday) frac(now) else null
        Canvas(
            Modifier.weight(1f).height(16.dp)
                .stripPicture(bg, stripes, 0, nowFrac, line, LABEL_WIDTH.value.toInt()),
        ) {
            val r = CornerRadius(4.dp.toPx())
            drawRoundRect(bg, cornerRadius = r)
            // typeColors was built by mapping spans, so its indices match spans one to one.
            for (i in typeColors.indices) {
                if (spans[i].channels.isEmpty()) continue
                // Clamping to the day's bounds keeps a span that crosses midnight to its part of
                // this row. For example, a span from 22:00 the previous day to 03:00 gives x0 = 0
                // and x1 = 3/24 of the width.
                val x0 = (maxOf(spans[i].start, dayStart).epochSecond - dayStart.epochSecond) / total * size.width
                val x1 = (minOf(spans[i].end, dayEnd).epochSecond - dayStart.epochSecond) / total * size.width
                // A minimum width of 2px keeps very short spans visible.
                drawRoundRect(typeColors[i], Offset(x0, 0f), Size(maxOf(x1 - x0, 2f), size.height), r)
            }
            // Отметка текущего момента — только в строке сегодняшнего дня.
            if (isToday) {
                val x = (now.epochSecond - dayStart.epochSecond) / total * size.width
                // The marker reaches 3px beyond the strip's top and bottom edges, so it stands out
                // from the stripes.
                drawLine(line, Offset(x, -3f), Offset(x, size.height + 3f), 2.dp.toPx())
            }
        }
        Icon(
            if (openHere) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            Modifier.padding(start = 4.dp).size(16.dp),
            tint = Palette.textMuted,
        )
    }
}

/**
 * Lists the given spans, already filtered to those that close channels, with their time range,
 * foldable channel texts, defined centers and type.
 */
@Composable
private fun DayDetails(spans: List<MoonSpan>, dayStart: Instant, dayEnd: Instant, zone: ZoneId) {
    // Раскрытый канал; за раз раскрыт один, null — все свёрнуты.
    var openChannel by rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The caller passes only closing spans, so this text appears exactly when nothing in the
        // day closes a channel.
        if (spans.isEmpty()) {
            Text(
                "В этот день Луна ничего не замыкает: весь день вы открыты целиком.",
                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        for (m in spans) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The end time gets a prefix when the span runs past dayEnd, that is, into the
                // next day.
                Text(
                    "${clock(m.start, zone, if (m.start < dayStart) "" else "")}" +
                        "" + clock(m.end, zone, if (m.end > dayEnd) "завтра " else ""),
                    color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                for (ch in m.channels) {
                    // LocalFoldsOpen.current forces every channel open regardless of openChannel.
                    val opened = LocalFoldsOpen.current || openChannel == ch.key
                    Text(
                        channelTitle(ch.key),
                        modifier =
                            Modifier.foldStart(ch.key, false, true)
                                .clickable { openChannel = if (opened) null else ch.key },
                        color = Palette.text, fontSize = 12.sp,
                        fontWeight = if (opened) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    // Текст канала раскрывается прямо под его названием.
                    AnimatedVisibility(
                        visible = opened,
                        enter = expandVertically(tween(200)),
                        exit = shrinkVertically(tween(160)),
                    ) {
                        ChannelText(ch.key, null, Modifier.padding(top = 4.dp, bottom = 8.dp))
                        FoldEnd(ch.key)
                    }
                }
                Text(
                    "Определены: ${centersText(m)}",
                    color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
                )
                TypeLine(m.type, fontSize = 12)
            }
        }
    }
    // The divider sits inside the day's AnimatedVisibility content, so it appears and disappears
    // together with the details.
    HorizontalDivider(color = Palette.outline)
}

@Composable
private fun TypeLine(type: HdType, fontSize: Int = 13) {
    // Shows the type's color dot followed by the type name in lowercase.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Dot(typeColor(type))
        Text("" + Names.of(type).lowercase(), color = Palette.text, fontSize = fontSize.sp)
    }
}

/** Цветная точка типа. */
@Composable
private fun Dot(color: Color) {
    // clip(CircleShape) comes before background, which turns the 8dp square into a filled circle.
    Box(
        Modifier.dotPicture(color).offset(y = 2.dp).size(8.dp).clip(CircleShape).background(color)
    )
}

/**
 * Легенда лунного календаря — только типы, что встречаются в месяце
 * (без рефлектора: его полоса пустая).
 */
@Composable
private fun Legend(present: Set<HdType>) {
    // REFLECTOR is dropped because typeColor gives it Palette.channelEmpty, the same color as the
    // strip background, so no stripe of that color is ever visible.
    val items = TYPE_ORDER.filter { it in present && it != HdType.REFLECTOR }
    // No legend row is composed when nothing remains to show.
    if (items.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp)
            .then(Modifier.picture("legend") { putJsonArray("") { for (t in items) addJsonArray { add(typeColor(t).hex()); add(shortType(t)) } } }),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (t in items) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(typeColor(t))
                Text(" ${shortType(t)}", color = Palette.textMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Produces the key followed by the channel name, or the bare key when Content has no channel for
 * it.
 */
private fun channelTitle(key: String): String = Content.channel(key)?.let { "$key ${it.name}" } ?: key

/**
 * Centers are sorted by enum ordinal, so their order does not depend on the set. Each name is
 * lowercased and then only its first character is uppercased.
 */
private fun centersText(m: MoonSpan): String =
    m.centers.sortedBy { it.ordinal }.joinToString {
            Names.of(it).lowercase().replaceFirstChar { c -> c.uppercase() }
        }

/** Время момента [t] в поясе [zone] с приставкой [day]. */
private fun clock(t: Instant, zone: ZoneId, day: String) =
    day + CLOCK.format(t.atZone(zone))

/**
 * One shared formatter is used by both clock and whenText.
 */
private val CLOCK = DateTimeFormatter.ofPattern("")

/**
 * Время момента [t] с приставкой дня относительно [now]: для сегодня и завтра
 * своя, дальше — день недели, число и месяц.
 */
private fun whenText(t: Instant, now: Instant, zone: ZoneId): String {
    // Days are compared as calendar dates in zone, not as 24-hour differences: at 23:00, a moment
    // at 01:00 already counts as the next day.
    val date = t.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val day = when (date) {
        today -> ""
        today.plusDays(1) -> ""
        else -> "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)} ${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.SHORT, RU).trimEnd(*charArrayOf())}"
    }
    return day + "" + CLOCK.format(t.atZone(zone))
}

/**
 * This locale is used for the weekday and month display names in day labels.
 */
private val RU: Locale = Locale.forLanguageTag("")

/**
 * The when is used as an expression over the enum, so it must be exhaustive; adding an HdType will
 * not compile until that type is given a color here.
 */
private fun typeColor(t: HdType): Color = when (t) {
    HdType.PROJECTOR -> Palette.typeProjector
    HdType.MANIFESTOR -> Palette.typeManifestor
    HdType.GENERATOR -> Palette.typeGenerator
    HdType.MANIFESTING_GENERATOR -> Palette.typeMg
    HdType.REFLECTOR -> Palette.channelEmpty
}

/**
 * Shared by the label column in DayRow and the spacer in HourScale, which keeps the scale above
 * the strips; scalePicture and stripPicture receive its integer value, 78.
 */
private val LABEL_WIDTH = 78.dp
