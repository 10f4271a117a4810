package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hd.app.data.ChannelLink
import hd.app.data.GateSide
import hd.app.data.LinkKind
import hd.app.data.TransitSpan
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Names
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Plain-language description of a single channel link. */
private fun linkCaption(key: String, link: ChannelLink): String {
    // Assumes a key of two integers joined by "-". Anything else throws.
    val nums = key.split("-").map { it.toInt() }
    val (low, high) = nums[0] to nums[1]
    val gate = link.gate
    val where = when (link.side) {
        GateSide.PERSONALITY -> "в личности"
        GateSide.DESIGN -> "в дизайне"
        GateSide.BOTH -> "в личности и в дизайне"
        null -> ""
    }
    val holder = Names.of(link.holder)
    return when (link.kind) {
        LinkKind.EM -> {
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
    val out = ArrayList<Period>()
    var start: Instant? = null
    var end: Instant? = null
    val acc = LinkedHashMap<String, Entry>()

    fun flush() {
        if (start != null) {
            // Every entry gets a window as soon as it is created, so windows.first() cannot fail.
            out += Period(start!!, end!!, acc.values.map {
                PeriodChannel(it.key, it.own, it.windows.toList(), it.link)
            }.sortedBy { it.windows.first().first })
        }
        // end is not cleared, but it is only read while start is set, and it is reassigned before
        // that.
        start = null; acc.clear()
    }

    // Spans must come in time order. Any span that fails holds closes the current period, so a gap
    // always splits periods.
    for (span in spans) {
        if (!holds(span)) { flush(); continue }
        if (start == null) start = span.start
        end = span.end
        for (ch in span.channels.filter { counts(span, it) }) {
            val link = span.links[ch.key]
            // The key holds the link kind as well, so one channel seen with two kinds, or with and
            // without a link, gives two separate entries.
            val k = "${ch.key}#${link?.kind}"
            val item = acc.getOrPut(k) {
                // own and link come from the first span the entry appears in. Later spans never
                // change them.
                Entry(ch.key, ch.key in span.ownGates, link, mutableListOf())
            }
            // Windows merge only when the new span starts exactly where the last window ended.
            // Spans 10:00–12:00 and 12:00–13:00 become one window, 10:00–13:00.
            if (item.windows.isNotEmpty() && item.windows.last().second == span.start) {
                item.windows[item.windows.lastIndex] = item.windows.last().first to span.end
            } else item.windows += span.start to span.end
        }
    }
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
    // A past range that began before from reads as "ended" plus its end. Otherwise it is
    // re-rendered with now set to from. Since a > from and b > a, that call always takes the else
    // branch and never recurses again.
    b <= now -> "${if (a <= from) "закончился " else "было: "}${
        if (a <= from) whenText(b, now, zone) else rangeText(a, b, from, zone, from, to, withLength)}"
    else -> {
        val begin = if (a <= from) "уже идёт" else whenText(a, now, zone)
        val end = when {
            b >= to -> "дольше недели"
            // On a single day only the clock time is shown, joined without spaces, as in
            // 14:00–16:30.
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
    val cur = periods.firstOrNull { now >= it.start && now < it.end }
    // The text is "?" when now lies in no period.
    val end = cur?.end ?: return "?"
    return if (end >= to) "конца недели и дальше"
           else whenText(end, now, zone)
}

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
    Center.SPLEEN -> "Селезёнка"
    Center.SOLAR_PLEXUS -> "Сплетение"
    else -> Names.of(c)
}

private fun centersText(centers: Set<Center>): String =
    centers.sortedBy { it.ordinal }.joinToString { Names.of(it).lowercase() }
