/*
 * Builds the dream-transit tab in Compose from three folds: spans that last many nights, the
 * nights of the week, and the portals. PortalTab derives its data in a chain. Portals come
 * straight from the dream chart. The week's nights are computed on Dispatchers.Default. The
 * lasting spans and the "next weak-point night" are then computed from that week, so each
 * produceState waits on the one before it. NightRow and LastingRow turn events and closures into
 * SkyRow lines, and PortalsSection renders the portal folds. The helpers below pick texts through
 * rememberSubject lookups keyed "<subject> part=<part> view=full", join them with authority and
 * sacral lines, and format time spans against the night's bounds.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.DreamLayers
import hd.app.data.PortalWeek
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.app.theme.glyph
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.DreamChart
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Planet
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Short weekday, day and month in Russian; callers format night.date plus one day, so a night is
 * labelled by the morning it leads into.
 */
private val DAY = DateTimeFormatter.ofPattern("EE d MMM", Locale.forLanguageTag("ru"))
/**
 * 24-hour clock for span; instants are converted through the zone passed to span.
 */
private val HOUR = DateTimeFormatter.ofPattern("HH:mm")

/** Вкладка транзитов сна: «Надолго», ночи недели и порталы. */
@Composable
fun PortalTab(
    dream: DreamChart,
    list: List<PortalWeek.Night>? = null,
    type: HdType? = null,
    authority: Authority? = null,
    waking: Chart? = null,
) {
    // Keyed on dream, so portals are recomputed only when a different chart object arrives.
    val portals = remember(dream) { PortalWeek.portals(dream) }
    // zone and today are remembered with no keys, so both keep their first values while this
    // composable stays in composition; today is also a key of the week computation.
    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    // Read on every recomposition and used as a produceState key, so a change in it restarts the
    // week computation.
    val subscribed = Account.unlocked

    // Неделя считается на фоне и только для подписчиков.
    val week by produceState(list, dream, waking, today, subscribed) {
        // A list passed in is used as is, even without a subscription, and nothing is computed.
        if (list != null) { value = list; return@produceState }
        // Without a subscription week keeps its initial value, which is list and therefore null
        // here, so the nights fold shows the subscriber notice.
        if (!subscribed) return@produceState
        // PortalTabWeek is built and then invoked off the main thread; the result replaces week
        // once it is ready.
        value = withContext(Dispatchers.Default) { PortalTabWeek(dream, today, zone, waking)() }
    }
    // Stays null until week is known and restarts whenever week changes.
    val lasting by produceState<List<PortalWeek.Lasting>?>(null, week) {
        val w = week ?: return@produceState
        value = withContext(Dispatchers.Default) { PortalWeek.lasting(w) }
    }
    // Cleared first so that a result for an earlier week or waking chart is not shown while the
    // checks below bail out or the search runs.
    val next by produceState<Pair<PortalWeek.Night, PortalWeek.Closure>?>(null, week, waking) {
        value = null
        val w = week ?: return@produceState
        if (waking == null) return@produceState
        // Ближайшую ночь со слабой точкой ищем, только если на этой неделе её нет.
        if (w.any { night -> night.shortClosures.any { it.weak != null } }) return@produceState
        value = withContext(Dispatchers.Default) { PortalTabNext(dream, waking, today, w, zone)() }
    }
    // Null when type is unknown; sacralOf then returns null for every closure.
    val sacral = type?.let { DreamLayers.transitSacral(dream, it) }

    TocAlwaysShown()

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Транзиты сна", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // Each lookup may return null, and ?.let renders a block only when text exists; the same
        // pattern is used for every Markup below.
        rememberSubject("dream.transit.all")["dream.transit.all part=intro view=full"]?.let {
            Column(modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)) { Markup(it) }
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            // A null lasting (week not ready, or no subscription) counts as empty: the "Надолго"
            // fold is hidden and NightRow is told there are no lasting spans.
            val longSpans = lasting ?: emptyList()

            if (subscribed && longSpans.isNotEmpty()) {
                PairFold("Надолго", "dream-long", big = true) {
                    longSpans.forEach { LastingRow(it, today, zone, authority, sacral) }
                }
            }

            PairFold("Ночи недели", "dream-nights", big = true) {
                rememberSubject("dream.portal.calendar")["dream.portal.calendar part=intro view=full"]?.let { Markup(it) }
                val nights = week
                // The subscriber check comes first, so a non-subscriber never sees the loading
                // text, even though week stays null for them.
                if (!subscribed) {
                    ForSubscribers("Календарь ночей на неделю")
                } else if (nights == null) {
                    Text("Считаю ночи недели…", color = Palette.textMuted, fontSize = 13.sp)
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Index 0 is treated as tonight and changes only the row's label.
                        nights.forEachIndexed { i, night ->
                            NightRow(night, i == 0, zone, authority, sacral, longSpans.isNotEmpty())
                        }
                    }
                }
                // The verb is plural when more than one body closes the channel: one body gives
                // "замкнёт", two give "замкнут".
                next?.let { (night, closure) ->
                    Text(
                        "Ближайшая ночь слабой точки — ночь на ${night.date.plusDays(1).format(DAY)}: " +
                            "${PortalWeek.bodiesText(closure.bodies)} " +
                            (if (closure.bodies.size > 1) "замкнут" else "замкнёт") +
                            " канал ${closure.channel.key}.",
                        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            PairFold("Порталы", "dream-portals", big = true) {
                PortalsSection(portals, type, authority, subscribed)
            }
        }
    }
}

/** Порталы карты, затем остальные порталы — как открываемые транзитом. */
@Composable
fun PortalsSection(list: List<PortalWeek.Portal>, type: HdType?, authority: Authority?, subscribed: Boolean) {
    rememberSubject("dream.portal.all")["dream.portal.all part=intro view=full"]?.let { Markup(it) }
    if (list.isEmpty()) rememberSubject("dream.portal.none")["dream.portal.none part=intro view=full"]?.let { Markup(it) }

    // Порталы, которых нет в карте.
    val closed = PortalWeek.PAIRS.keys.filter { n -> list.none { it.gate == n } }
    Column(modifier = Modifier.fillMaxWidth()) {
        list.forEach { p ->
            val key = p.lines.joinToString(" · ") { "${p.gate}.$it" }
            val hint = (if (p.fixed) "ваш · постоянный" else "ваш · спящий") + " · $key"
            // getValue throws for a gate missing from PORTAL_NAME, so every portal here must carry
            // one of its three keys.
            PairFold("${p.gate} · ${PORTAL_NAME.getValue(p.gate)}", "portal-${p.gate}", suffix = hint) {
                if (!subscribed) ForSubscribers("Описание портала ${p.gate}")
                else PortalBlock(p.gate, if (p.fixed) "fixed" else "sleeping", p, type, authority)
            }
        }
        // Only the last of these folds drops its divider.
        closed.forEachIndexed { i, n ->
            PairFold(
                "$n · ${PORTAL_NAME.getValue(n)}", "portal-$n",
                suffix = "открывает небо", divider = i != closed.lastIndex,
            ) {
                if (!subscribed) ForSubscribers("Описание портала $n") else PortalBlock(n, "transit", null, type, authority)
            }
        }
    }
}

/** Тело портала: о портале, его состояние (если он в карте), тип и авторитет. */
@Composable
private fun PortalBlock(gate: Int, part: String, portal: PortalWeek.Portal?, type: HdType?, authority: Authority?) {
    // Every part of the block is read from a single subject per gate.
    val m = rememberSubject("dream.portal.$gate")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        m["dream.portal.$gate part=about view=full"]?.let { Markup(it) }
        // The state part is read only for a portal present in the chart.
        if (portal != null) {
            m["dream.portal.$gate part=$part view=full"]?.let { Markup(it) }
        }
        if (type != null) {
            // DreamLayers picks the part name from the gate and the type.
            m["dream.portal.$gate part=${DreamLayers.portalTypePart(gate, type)} view=full"]?.let { Markup(it) }
        }
        val authPart = authority?.let { DreamLayers.authorityPart(it) }
        if (authPart != null) {
            m["dream.portal.$gate part=$authPart view=full"]?.let { Markup(it) }
        }
    }
}

/** Ночь раскрывается, только если в ней есть события; пустая — строкой дня и пояснением. */
@Composable
private fun NightRow(night: PortalWeek.Night, today: Boolean, zone: ZoneId, authority: Authority?, sacral: String?, hasLasting: Boolean) {
    // Hint order matches the fold body below: weak-point closures, then portal events, then the
    // other closures. distinct drops repeats, for example two closures through the same weak
    // point.
    val portals = night.short
    val closures = night.shortClosures
    val date = (if (today) "Сегодня, ночь на " else "Ночь на ") + night.date.plusDays(1).format(DAY)
    val hint = (closures.mapNotNull { c -> c.weak?.let { "слабая точка $it" } } + portals.map(::portalShort) + closures.filter { it.weak == null }.map { "канал ${it.channel.key} на ночь" }).distinct().joinToString(" · ")

    // A night with neither events nor closures gets a plain row and a divider instead of a fold.
    // Its wording depends on whether lasting spans exist.
    if (portals.isEmpty() && closures.isEmpty()) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Text(date, color = Palette.text, fontSize = 14.sp)
            Text(
                if (hasLasting) "Нового небо не приносит — только то, что надолго."
                else "Тихая ночь — небо не трогает ни порталов, ни каналов сна.",
                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp),
            )
        }
        HorizontalDivider(color = Palette.outline)
    } else {
    // The fold id includes night.date, so each night keeps its own fold.
    PairFold(date, "dream-night-${night.date}", suffix = hint) {
        // Сначала замыкания через слабые точки.
        closures.filter { it.weak != null }.forEach { c ->
            val segs = c.bodies.map { it.first }
            val what = closureTitle(c)
            SkyRow(segs, what, span(c.from, c.to, night, zone), closureBody(c, authority), sacralOf(c, sacral))
        }
        portals.forEach { e -> SkyRow(listOf(e.planet), "${Names.of(e.planet)} в ${e.gate}-х — ${portalWhat(e)}", span(e.from, e.to, night, zone), portalBody(e, authority)) }
        closures.filter { it.weak == null }.forEach { c ->
            val segs = c.bodies.map { it.first }
            val what = closureTitle(c)
            SkyRow(segs, what, span(c.from, c.to, night, zone), closureBody(c, authority), sacralOf(c, sacral))
        }
    }
    }
}

/** Событие портала одной короткой фразой для подписи ночи. */
private fun portalShort(e: PortalWeek.Event): String = when (e.effect) {
    PortalWeek.Effect.WAKES -> "будит портал ${e.portal}"
    PortalWeek.Effect.STRENGTHENS -> "усиливает портал ${e.portal}"
    PortalWeek.Effect.OPENS -> "открывает портал ${e.portal}"
}

/** Транзит, который держится много ночей подряд: с какой ночи и до какой поры. */
@Composable
private fun LastingRow(lasting: PortalWeek.Lasting, today: LocalDate, zone: ZoneId, authority: Authority?, sacral: String?) {
    // When the span starts today the prefix is empty, and lead begins with the untilText output.
    val start = if (lasting.since == today) "" else "С ночи на ${lasting.since.plusDays(1).format(DAY)} "
    // A null untilText means no end is known, so "ещё годы" is shown.
    val whenever = PortalWeek.untilText(lasting.until, Instant.now(), zone) ?: "ещё годы"
    // trim removes the prefix's trailing space when untilText is empty. The capital letter is
    // needed because without a prefix the text would start in lowercase.
    val lead = (start + whenever).trim().replaceFirstChar { it.uppercase() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.channelEmpty)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A lasting entry may hold an event, a closure, both or neither. Each part present gets
        // its own row with no span, since it covers many nights.
        lasting.event?.let { e ->
            SkyRow(listOf(e.planet), "$lead ${Names.of(e.planet)} в ${e.gate}-х — каждую ночь ${portalWhat(e)}", null, portalBody(e, authority))
        }
        lasting.closure?.let { c ->
            val closes = if (c.bodies.size > 1) " — каждую ночь замыкают канал " else " — каждую ночь замыкает канал "
            val via = if (c.weak != null) " через вашу слабую точку ${c.weak}" else ", которого у вас днём нет"
            SkyRow(c.bodies.map { it.first }, "$lead ${PortalWeek.bodiesText(c.bodies)}$closes${c.channel.key}$via", null, closureBody(c, authority), sacralOf(c, sacral))
        }
    }
}

/** Строка транзита: глифы планет слева, справа — что, когда, текст и сакральный отклик. */
@Composable
private fun SkyRow(bodies: List<Planet>, what: String, span: String?, line: String?, sacral: String? = null) {
    Row(verticalAlignment = Alignment.Top) {
        Column {
            // distinct draws a planet once even if it appears in several bodies. A planet without
            // a painter falls back to a text glyph.
            bodies.distinct().forEach { p ->
                PlanetIcons.painter(p)?.let {
                    Icon(it, contentDescription = null, tint = Palette.text, modifier = Modifier.planetPicture(p, Palette.text).size(Sizes.glyph))
                } ?: Text(glyph(p), color = Palette.text, fontSize = 14.sp, modifier = Modifier.planetPicture(p, Palette.text))
            }
        }
        Spacer(Modifier.width(6.dp))
        Column {
            Text(what, color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
            if (span != null) Text(span, color = Palette.textMuted, fontSize = 12.sp)
            // An empty string counts as no text: portalBody and closureBody return "" when both of
            // their lookups are null.
            if (!line.isNullOrEmpty()) {
                Column(modifier = Modifier.padding(top = 2.dp)) { Markup(line, color = Palette.textMuted) }
            }
            sacral?.let { s ->
                Column(modifier = Modifier.padding(top = 4.dp)) { Markup(s, color = Palette.textMuted) }
            }
        }
    }
}

/** Что делает событие с порталом. */
private fun portalWhat(e: PortalWeek.Event): String = when (e.effect) {
    PortalWeek.Effect.WAKES -> "будит ваш портал ${e.portal}"
    PortalWeek.Effect.STRENGTHENS -> "усиливает ваш портал ${e.portal}"
    // getValue throws unless e.portal is a key of PORTAL_AREA.
    PortalWeek.Effect.OPENS -> "открывает портал ${e.portal} (${PORTAL_AREA.getValue(e.portal)})"
}

private val PORTAL_NAME = mapOf(
    62 to "Любовь",
    19 to "Среды",
    12 to "Мутация"
)

private val PORTAL_AREA = mapOf(
    62 to "Поле Света",
    19 to "Царство Демонов",
    12 to "Земной план"
)

/** Текст события портала и строка авторитета; для усиления текста нет. */
@Composable
private fun portalBody(e: PortalWeek.Event, authority: Authority?): String? {
    // STRENGTHENS returns null before any lookup, so such rows get neither portal text nor an
    // authority line.
    val d = when (e.effect) {
        PortalWeek.Effect.WAKES -> "wake"
        PortalWeek.Effect.STRENGTHENS -> return null
        PortalWeek.Effect.OPENS -> "transit"
    }
    val db = rememberSubject("dream.portal.${e.portal}")["dream.portal.${e.portal} part=$d view=full"]
    // The authority line comes from one shared subject, keyed by authority only and not by gate.
    val authLine = authority?.let { rememberSubject("dream.portal.auth")["dream.portal.auth part=${DreamLayers.authorityKey(it)} view=full"] }
    // Missing parts are dropped. With both missing the result is "", which SkyRow skips.
    return listOfNotNull(db, authLine).joinToString(" ")
}

/** Заголовок замыкания: кто замыкает какой канал и через что. */
private fun closureTitle(c: PortalWeek.Closure): String =
    PortalWeek.bodiesText(c.bodies) +
            (if (c.bodies.size > 1) " — замыкают канал " else " — замыкает канал ") +
            c.channel.key +
            if (c.weak != null) " через вашу слабую точку ${c.weak}" else " · слабая точка на ночь"

/** Текст канала на ночь и строка авторитета. */
@Composable
private fun closureBody(c: PortalWeek.Closure, authority: Authority?): String? {
    // The channel key names the subject, and only its "night" part is read.
    val s = "dream.transit.${c.channel.key}"
    val main = rememberSubject(s)["$s part=night view=full"]
    val authLine = authority?.let { rememberSubject("dream.transit.auth")["dream.transit.auth part=${DreamLayers.authorityKey(it)} view=full"] }
    return listOfNotNull(main, authLine).joinToString(" ")
}

/** Сакральный отклик, если канал сакральный и для типа он есть; иначе null. */
@Composable
private fun sacralOf(c: PortalWeek.Closure, sacralKey: String?): String? =
    if (sacralKey != null && c.channel.key in DreamLayers.SACRAL_CHANNELS)
        rememberSubject("dream.transit.sacral")["dream.transit.sacral part=$sacralKey view=full"]
    else null

/**
 * The event is compared with the night's bounds. With a night from 22:00 to 06:00, an event from
 * 21:00 to 07:00 gives "всю ночь", 21:00 to 03:00 gives "до 03:00", 23:30 to 08:00 gives "с 23:30
 * до утра", and 23:30 to 02:00 gives "с 23:30 до 02:00".
 */
private fun span(from: Instant, to: Instant, night: PortalWeek.Night, zone: ZoneId): String =
    if (from <= night.start && to >= night.end) "всю ночь"
    else when {
        from <= night.start -> "до ${to.atZone(zone).format(HOUR)}"
        to >= night.end -> "с ${from.atZone(zone).format(HOUR)} до утра"
        else -> "с ${from.atZone(zone).format(HOUR)} до ${to.atZone(zone).format(HOUR)}"
    }
