/*
 * Shows how the transit spans of the coming seven days change two people's combined chart, with
 * the view open only to unlocked accounts. PairTransitTab checks Account.unlocked and passes a
 * text lookup to PairCalendar. PairCalendar uses the spans handed in, or computes them in the
 * background. It then folds them through periods into one PairRow for each topic that can change:
 * gap, relationship code, each undefined center, motor and channel shifts. NowPair describes the
 * span covering the current instant and weekLine counts periods per topic. Each row expands into
 * PeriodDetails plus topic text, and every server text key is built by key, which fixes the facet
 * order.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.CompositeView
import hd.app.data.Content
import hd.app.data.PairShift
import hd.app.data.PairTransitSpan
import hd.app.data.PairTransitWeek
import hd.app.data.TransitAlerts
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.ConnectionKind
import hd.engine.ConnectionTheme
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.Who
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Row ids. GAP, THEME, MOTOR and SHIFT are matched in every when below, and center rows use the
 * center's name as their id, so these strings must not equal a center name.
 */
private const val SHIFT = "shift"

private const val GAP = "gap"

private const val THEME = "theme"

private const val MOTOR = "motor"

/**
 * Text subject used for the tab's own copy through t and key, e.g. the "row=theme" intro and the
 * "shift=<id>" texts.
 */
private const val SUBJECT = "transpair"

/**
 * Display order for shifts in ShiftTexts, matched against PairShift.id; an id not listed gets
 * index -1 and sorts before all listed ones.
 */
private val SHIFT_ORDER =
    listOf(
        "compromise-companionship",
        "electromagnetic-compromise",
        "electromagnetic-companionship",
        "dominance-compromise",
        "dominance-companionship",
    )

/**
 * Kind ids used inside chanpair text keys; getValue throws for a kind missing from this map.
 */
private val KIND_ID =
    mapOf(
        ConnectionKind.ELECTROMAGNETIC to "electromagnetic",
        ConnectionKind.COMPROMISE to "compromise",
        ConnectionKind.DOMINANCE to "dominance",
        ConnectionKind.COMPANIONSHIP to "companionship",
    )

/**
 * Russian kind words for shift titles and headings; getValue throws for a kind missing from this
 * map.
 */
private val KIND_WORD =
    mapOf(
        ConnectionKind.ELECTROMAGNETIC to "электромагнит",
        ConnectionKind.COMPROMISE to "компромисс",
        ConnectionKind.DOMINANCE to "доминирование",
        ConnectionKind.COMPANIONSHIP to "компаньонство",
    )

/**
 * Entry point: locked accounts get only the subscriber placeholder, unlocked ones get the full
 * calendar; spans may be handed in ready-made, otherwise they are computed.
 */
@Composable
fun PairTransitTab(
    first: Definition,
    second: Definition,
    firstName: String,
    secondName: String,
    spans: List<PairTransitSpan>? = null,
) {
    val tx = rememberSubject(SUBJECT)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The early return leaves the Column after the placeholder, so nothing is computed for a
        // locked account.
        if (!Account.unlocked) {
            ForSubscribers("Транзиты пары на неделю")
            return@Column
        }
        // The lookup lambda is rebuilt only when the subject map changes, so PairCalendar gets a
        // stable function across recompositions.
        val text = remember(tx) { { parts: Array<out String> -> t(tx, *parts) } }
        PairCalendar(first, second, firstName, secondName, spans, text)
    }
}

/**
 * Looks up tab copy by facets, e.g. t(tx, "row=theme") reads tx["transpair context=pair row=theme
 * view=full"]; null when the server has no such text.
 */
private fun t(
    tx: Map<String, String>,
    vararg parts: String,
): String? = tx[key(SUBJECT, *parts)]

@Composable
private fun PairCalendar(
    first: Definition,
    second: Definition,
    firstName: String,
    secondName: String,
    baked: List<PairTransitSpan>?,
    t: (Array<out String>) -> String?,
) {
    // Local vararg wrapper so calls read text("row=theme") instead of building an array.
    fun text(vararg parts: String): String? = t(parts)

    fun name(who: Who): String = if (who == Who.FIRST) firstName else secondName

    // Zone and today are remembered once, so the window stays on the day the screen was first
    // composed even if midnight passes while it is shown.
    val zone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(zone) }
    val from = today.atStartOfDay(zone).toInstant()
    // The window is half-open, from the start of today to the start of the seventh day after it,
    // e.g. today 00:00 to today+7 00:00 local time.
    val to = today.plusDays(7).atStartOfDay(zone).toInstant()
    // Spans handed in are shown as they are; otherwise the week is computed off the main thread.
    val spans by produceState(baked, first, second, today) {
        // The value starts from the spans handed in; if there are any, nothing is computed.
        value = baked
        if (value != null) return@produceState
        value = withContext(Dispatchers.Default) { PairTransitWeek.spans(first, second, from, to) }
    }
    // Copied to a plain local so the null check below smart-casts; a delegated property cannot be
    // smart-cast.
    val loaded = spans
    if (loaded == null) {
        Text("Считаю небо пары на неделю…", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    // Combined chart of both people: every activation of first and second in one Definition, which
    // is what transits are measured against.
    val closing = remember(first, second) { Definition(first.activations + second.activations) }
    val gates = remember(closing) { closing.activeGates }
    // True when a channel's gate a or gate b is already active in the pair; it becomes the flag
    // stored with each channel in a period.
    val closes = { ch: ChannelDef -> ch.a in gates || ch.b in gates }
    // Read once per composition, so the "now" markers move only when the screen recomposes.
    val now = Instant.now()
    // Pair code as defined-undefined, e.g. 6 defined centers give "6-3".
    val code = "${closing.definedCenters.size}-${9 - closing.definedCenters.size}"
    val rows =
        run {
            val pair = closing
            // Rows are built in a fixed order: gap, theme, undefined centers in Center.values()
            // order, motor, then shift, which is the order of the strips and of NowPair's lines.
            buildList {
                if (PairTransitWeek.hasGaps(pair)) {
                    add(
                        PairRow(
                            GAP,
                            "Разрыв",
                            Palette.bridge,
                            periods(
                                loaded,
                                { it.bridged > 0 },
                                { s ->
                                    s.channels
                                        .filter { it.key in s.bridgeChannels }
                                        .map { it.key to closes(it) }
                                },
                            ),
                        ),
                    )
                }
                // If every center is already defined, a transit cannot change the defined count,
                // so the theme row is skipped.
                if (Center.values().any { !pair.isDefined(it) }) {
                    add(
                        PairRow(
                            THEME,
                            "Отношения",
                            Palette.gateActive,
                            periods(
                                loaded,
                                { it.defined != pair.definedCenters.size },
                                { s -> listOf("Отношения ${s.defined}-${9 - s.defined}" to true) },
                            ),
                        ),
                    )
                }
                for (c in Center.values()) {
                    // Only centers the pair lacks get a row, since a transit can only newly define
                    // an undefined center.
                    if (pair.isDefined(c)) continue
                    add(
                        PairRow(
                            c.name,
                            if (c == Center.THROAT) "Голос" else transitCenterName(c),
                            transitCenterColor(c),
                            periods(loaded, { c in it.centers }, { s ->
                                s.channels
                                    .filter { GATE_CENTER[it.a - 1] == c || GATE_CENTER[it.b - 1] == c }
                                    .map { it.key to closes(it) }
                            }),
                            c,
                        ),
                    )
                }
                if (PairTransitWeek.voiceWithoutMotor(pair)) {
                    add(
                        PairRow(
                            MOTOR,
                            "Действие",
                            Palette.typeManifestor,
                            periods(loaded, { it.motor }, { s -> s.channels.map { it.key to closes(it) } }),
                        ),
                    )
                }
                // The shift row is always added, even with no periods, so its "no change" text can
                // show.
                add(
                    PairRow(
                        SHIFT,
                        "Каналы",
                        Palette.lines,
                        periods(loaded, { it.shifts.isNotEmpty() }, { s ->
                            s.shifts.map { shiftTitle(it, ::name) to true }
                        }),
                    ),
                )
            }
        }
    NowPair(loaded, rows, now, zone, from, to, code, ::name)
    Text(weekLine(rows), color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)
    // Holds the id of the one row opened by tap; saveable, so it survives configuration changes.
    var sub by rememberSaveable { mutableStateOf<String?>(null) }
    DayScale(today)
    for (r in rows) {
        // LocalFoldsOpen forces every row open; otherwise only the row whose id is in sub is
        // expanded.
        val expanded = LocalFoldsOpen.current || sub == r.id
        StripRow(r.color, r.label, r.periods, from, to, now, expanded, Modifier.foldStart(r.id, single = true)) {
            // A tap closes the open row, or opens this one and so closes any other, keeping at
            // most one open.
            sub = if (expanded) null else r.id
        }
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            // Extra text below the period list: theme, shift and throat rows add their texts;
            // every other row shows only the periods.
            PeriodDetails(r.periods, noneText(r), now, zone, from, to) {
                when {
                    r.id == THEME -> ThemeTexts(loaded, closing, text("row=$THEME"))
                    r.id == SHIFT -> ShiftTexts(loaded, ::name, t)
                    r.center == Center.THROAT -> VoiceSources(loaded)
                }
            }
            FoldEnd(r.id)
        }
    }
}

/**
 * Card for the present moment, driven by the span with start <= now < end; with no such span
 * nothing is drawn.
 */
@Composable
private fun NowPair(
    spans: List<PairTransitSpan>,
    rows: List<PairRow>,
    now: Instant,
    zone: ZoneId,
    from: Instant,
    to: Instant,
    s: String,
    who: (Who) -> String,
) {
    val cur = spans.firstOrNull { now >= it.start && now < it.end } ?: return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.channelEmpty)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Сейчас", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Rows with a period covering now; the same half-open test as for cur.
        val live = rows.filter { r -> r.periods.any { now >= it.start && now < it.end } }
        if (live.isEmpty()) {
            Text(
                "Небо сейчас ничего в вашей паре не меняет: всё, что между вами есть, — ваше.",
                color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
            )
            // Earliest future period over all rows, paired with its row; null when nothing starts
            // after now, and then only the first sentence shows.
            val next =
                rows
                    .flatMap { r -> r.periods.filter { it.start > now }.map { r to it } }
                    .minByOrNull { it.second.start }
            if (next != null) {
                val (r, p) = next
                Text(
                    "Ближайшее — ${transitWhen(p.start, now, zone)}: ${rowWhat(r, p)}.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        } else {
            for (r in live) {
                // End of the row's current stretch, formatted by untilText against the week end.
                val until = "до ${untilText(r.periods, now, zone, to)}"
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TransitDot(r.color)
                        Text("  ${nowTitle(r)}", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    val lines =
                        when (r.id) {
                            MOTOR -> listOf("У пары есть действие — $until")
                            GAP -> listOf("Разрыв пары закрыт — $until")
                            // Shows the pair's own code turning into the current span's, e.g. "5-4
                            // → 6-3".
                            THEME -> listOf("$s → ${cur.defined}-${9 - cur.defined} — $until")
                            SHIFT ->
                                cur.shifts.map { shift ->
                                    "${shiftTitle(shift, who)} — до ${shiftUntil(shift, spans, now, zone, to)}"
                                }
                            else ->
                                listOf(
                                    (if (r.center == Center.THROAT) "У пары есть голос" else "Окно пары закрыто") +
                                        " — $until",
                                )
                        }
                    for (l in lines) {
                        Text(
                            l,
                            modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                            color = Palette.text,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Heading per row; center rows other than the throat always carry a center, which the !! relies
 * on.
 */
private fun nowTitle(r: PairRow): String =
    when (r.id) {
        GAP -> "Разрыв"
        MOTOR -> "Действие"
        SHIFT -> "Каналы"
        THEME -> "Отношения"
        else -> if (r.center == Center.THROAT) "Голос" else TransitAlerts.fullName(r.center!!)
    }

private fun noneText(r: PairRow): String =
    when (r.id) {
        GAP -> "На этой неделе небо разрыв пары не закрывает."
        MOTOR -> "На этой неделе небо не связывает мотор с горлом пары."
        SHIFT -> "На этой неделе каналы между вами остаются такими, какие есть."
        THEME -> "На этой неделе отношения остаются своими: небо не закрывает ни одного окна."
        else ->
            if (r.center == Center.THROAT) {
                "На этой неделе небо голоса паре не даёт."
            } else {
                "На этой неделе небо это окно не закрывает."
            }
    }

/**
 * Tells when a given shift stops: the start of the first later span that lacks it.
 */
private fun shiftUntil(
    s: PairShift,
    spans: List<PairTransitSpan>,
    now: Instant,
    zone: ZoneId,
    to: Instant,
): String {
    // A shift's identity is channel key plus the kind and owner after the change, so the same
    // channel with a different outcome counts as ended.
    fun key(shift: PairShift): String = "${shift.key}:${shift.after.kind}:${shift.after.owner}"

    // Index of the span covering now; NowPair calls this only when such a span exists.
    val from = spans.indexOfFirst { now >= it.start && now < it.end }
    // First later span where this exact shift no longer holds.
    val end = spans.drop(from + 1).firstOrNull { e -> e.shifts.none { key(it) == key(s) } }
    // If the shift holds through the last span, the text says it lasts to the end of the week and
    // beyond.
    return if (end != null) transitWhen(end.start, now, zone) else "конца недели и дальше"
}

/**
 * Short phrase for the next upcoming period in NowPair.
 */
private fun rowWhat(
    r: PairRow,
    p: Period,
): String =
    when (r.id) {
        GAP -> "разрыв пары закрыт"
        MOTOR -> "у пары есть действие"
        SHIFT -> "каналы меняют вид"
        // Theme periods hold one item, the "Отношения X-Y" label, so its key names the coming
        // code.
        THEME -> p.channels.firstOrNull()?.key ?: "другие отношения"
        else ->
            if (r.center == Center.THROAT) {
                "у пары есть голос"
            } else {
                "окно пары закрыто: ${TransitAlerts.fullName(r.center!!).replaceFirstChar { it.lowercase() }}"
            }
    }

/**
 * Summary sentence counting periods per topic, e.g. gap 1 plus center rows with 2 and 1 periods
 * gives "За неделю: разрыв закрывается 1 раз · окна закрываются 3 раза."
 */
private fun weekLine(rows: List<PairRow>): String {
    val gap = rows.firstOrNull { it.id == GAP }?.periods?.size ?: 0
    // Window count sums the periods of every center row except the throat, which is counted as
    // voice.
    val gates = rows.filter { it.center != null && it.center != Center.THROAT }.sumOf { it.periods.size }
    val voice = rows.firstOrNull { it.center == Center.THROAT }?.periods?.size ?: 0
    val motor = rows.firstOrNull { it.id == MOTOR }?.periods?.size ?: 0
    val shift = rows.firstOrNull { it.id == SHIFT }?.periods?.size ?: 0
    val parts =
        listOfNotNull(
            gap.takeIf { it > 0 }?.let { "разрыв закрывается ${times(it)}" },
            gates.takeIf { it > 0 }?.let { "окна закрываются ${times(it)}" },
            voice.takeIf { it > 0 }?.let { "голос появляется ${times(it)}" },
            motor.takeIf { it > 0 }?.let { "действие появляется ${times(it)}" },
            shift.takeIf { it > 0 }?.let { "каналы меняют вид ${times(it)}" },
        )
    return if (parts.isEmpty()) "На этой неделе небо вашу пару не меняет." else "За неделю: ${parts.joinToString(" · ")}."
}

/**
 * Russian counting form: "раза" when the last digit is 2–4 but the last two digits are not 12–14,
 * else "раз", e.g. 3 → "3 раза", 12 → "12 раз", 22 → "22 раза", 5 → "5 раз".
 */
private fun times(n: Int): String {
    val word = when {
        n % 10 in 2..4 && n % 100 !in 12..14 -> "раза"
        else -> "раз"
    }
    return "$n $word"
}

// Joins consecutive spans that satisfy [include] into periods; each item keeps its own merged windows.
private fun periods(
    spans: List<PairTransitSpan>,
    include: (PairTransitSpan) -> Boolean,
    items: (PairTransitSpan) -> List<Pair<String, Boolean>>,
): List<Period> {
    val out = mutableListOf<Period>()
    // Start and end of the period being built; start is null between periods.
    var start: Instant? = null
    var end: Instant? = null
    // Item key → (flag from the first span where it appeared, its windows); a linked map keeps
    // insertion order before the sort in flush.
    val rows = linkedMapOf<String, Pair<Boolean, MutableList<Pair<Instant, Instant>>>>()

    // Closes the open period, if any, with its items sorted by when each first appears; end is
    // always set whenever start is.
    fun flush() {
        val s = start ?: return
        out.add(
            Period(
                s,
                end!!,
                rows
                    .map { (k, w) -> PeriodChannel(k, w.first, w.second.toList()) }
                    .sortedBy { it.windows.first().first },
            ),
        )
        start = null
        rows.clear()
    }
    for (e in spans) {
        // A span that fails the test ends the current period, so one excluded span splits the run
        // in two.
        if (!include(e)) {
            flush()
            continue
        }
        if (start == null) start = e.start
        end = e.end
        // Example: spans [0,1], [1,2] and [2,3] all included, with item x in the first and third;
        // x gets windows [0,1] and [2,3], because [1,2] breaks the chain.
        for ((key, bridged) in items(e)) {
            // getOrPut keeps the flag from the item's first span; later flags for the same key are
            // ignored.
            val w = rows.getOrPut(key) { bridged to mutableListOf() }.second
            // Extends the last window only when it ends exactly where this span starts; otherwise
            // a new window begins.
            if (w.isNotEmpty() && w.last().second == e.start) {
                w[w.lastIndex] = w.last().first to e.end
            } else {
                w.add(e.start to e.end)
            }
        }
    }
    // Flushes the run still open when the list ends.
    flush()
    return out
}

private fun shiftTitle(
    s: PairShift,
    who: (Who) -> String,
): String {
    // Channel key with its name from Content when known, else the bare key.
    val gate = Content.channel(s.key)?.let { "${s.key} ${it.name}" } ?: s.key
    val before = KIND_WORD.getValue(s.before.kind)
    val after = KIND_WORD.getValue(s.after.kind)
    return "$gate: $before → $after, ${shiftWho(s, who)}"
}

/**
 * Describes who carries the channel after a shift; any kind other than companionship must have an
 * owner, or the !! throws.
 */
fun shiftWho(
    s: PairShift,
    name: (Who) -> String,
): String =
    when (s.after.kind) {
        ConnectionKind.COMPANIONSHIP -> "весь канал у обоих"
        else -> {
            val owner = s.after.owner!!
            val other = if (owner == Who.FIRST) Who.SECOND else Who.FIRST
            // Leaving dominance names the other person and their gates after the shift, e.g.
            // "<name> — 12, 22-е"; any other change names the owner as holding the whole channel.
            if (s.before.kind == ConnectionKind.DOMINANCE) {
                "${name(other)} — ${s.after.gatesOf(other).joinToString(", ")}-е"
            } else {
                "${name(owner)} — весь канал"
            }
        }
    }

/**
 * Theme texts: an optional intro, then one section per relationship code the week reaches, highest
 * code first.
 */
@Composable
internal fun ThemeTexts(
    spans: List<PairTransitSpan>,
    pair: Definition,
    s: String?,
) {
    if (s != null) Markup(s)
    val tx = rememberSubject("rhyme")
    // Codes equal to the pair's own are dropped and duplicates removed, e.g. spans with 5, 6, 5
    // and 7 on a pair of 5 give 7 then 6.
    val codes =
        spans.map { it.defined }.filter { it != pair.definedCenters.size }.distinct().sortedDescending()
    for (c in codes) {
        val code = "$c-${9 - c}"
        // Written out by hand in the same shape key() would give for the rhyme subject; codes with
        // no server text are skipped.
        val text = tx["rhyme code=$code context=pair part=intro view=full"] ?: continue
        val name = CompositeView.relationName(ConnectionTheme.of(c))?.let { " · $it" } ?: ""
        Text("Отношения $code$name", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Markup(text)
    }
}

/**
 * Lists the centers that give the pair a voice through transit channels into the throat.
 */
@Composable
internal fun VoiceSources(spans: List<PairTransitSpan>) {
    val tx = rememberSubject("center.pair")
    // Centers on the far side of the channels that reach the throat.
    val sources =
        spans
            .filter { Center.THROAT in it.centers }
            .flatMap { e ->
                e.channels.mapNotNull {
                    // Matches the throat against each end of the channel and keeps the center at
                    // the other end; channels that do not touch the throat give null and are
                    // dropped.
                    when (Center.THROAT) {
                        GATE_CENTER[it.a - 1] -> GATE_CENTER[it.b - 1]
                        GATE_CENTER[it.b - 1] -> GATE_CENTER[it.a - 1]
                        else -> null
                    }
                }
            }
            .toSet()
    // Fixed display order; a source center outside this list is never shown.
    for (c in listOf(Center.AJNA, Center.G, Center.SPLEEN, Center.HEART, Center.SOLAR_PLEXUS, Center.SACRAL)) {
        if (c !in sources) continue
        Text(
            "Голос из ${
                when (c) {
                    Center.AJNA -> "аджны"
                    Center.G -> "центра Джи"
                    Center.SPLEEN -> "селезёнки"
                    Center.HEART -> "сердечного центра"
                    Center.SOLAR_PLEXUS -> "солнечного сплетения"
                    else -> "сакрального центра"
                }
            }",
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        tx[key("center.pair", "voice=source", "source=${subjectId(c)}")]?.let { Markup(it) }
    }
}

/**
 * One fold per distinct shift of the week, with server text for the channel's new kind.
 */
@Composable
internal fun ShiftTexts(
    spans: List<PairTransitSpan>,
    who: (Who) -> String,
    text: (Array<out String>) -> String?,
) {
    val tx = rememberSubject("chanpair")
    // Shifts repeated across spans are merged by key, kind after and owner after, then sorted by
    // SHIFT_ORDER and channel key.
    val shifts =
        spans
            .flatMap { it.shifts }
            .distinctBy { "${it.key}:${it.after.kind}:${it.after.owner}" }
            .sortedWith(compareBy<PairShift>({ SHIFT_ORDER.indexOf(it.id) }, { it.key }))
    for (s in shifts) {
        val kind = KIND_ID.getValue(s.after.kind)
        val body =
            when (s.after.kind) {
                ConnectionKind.COMPROMISE -> {
                    // For a compromise the text depends on the gate held by the person who is not
                    // the owner; first() throws if that person has no gates in the channel.
                    val other = if (s.after.owner == Who.FIRST) Who.SECOND else Who.FIRST
                    tx[key("chanpair", "kind=$kind", "channel=${s.key}", "gate=${s.after.gatesOf(other).first()}")]
                }
                else -> tx[key("chanpair", "kind=$kind", "channel=${s.key}")]
            }
        Fold(
            title = Content.channel(s.key)?.let { "${s.key} ${it.name}" } ?: s.key,
            key = "tp-${s.key}-${s.id}-${s.after.owner}",
            subtitle = shiftTitle(s, who).substringAfter(": "),
        ) {
            text(arrayOf("shift=${s.id}"))?.let { Markup(it) }
            Text(
                "Этот канал у пары — ${KIND_WORD.getValue(s.after.kind)}",
                color = Palette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (body == null) {
                Text("Описание этого канала в паре скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
            } else {
                Markup(body)
            }
        }
    }
}

// Server text key: the subject, the facets sorted together with the pair context, then the view.
private fun key(
    subject: String,
    vararg facets: String,
): String = (listOf(subject) + (facets.toList() + "context=pair").sorted() + "view=full").joinToString(" ")

/**
 * Collapsible section whose open state is saved per key; FoldEnd sits inside the animated part, so
 * it is drawn only while the section is open.
 */
@Composable
private fun Fold(
    title: String,
    key: String,
    subtitle: String? = null,
    content: @Composable () -> Unit,
) {
    var expanded by rememberSaveable(key) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Chevroned(title, expanded, { expanded = !expanded }, Modifier.foldStart(key), 14, false, subtitle)
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                content()
                FoldEnd(key)
            }
        }
        HorizontalDivider(color = Palette.outline)
    }
}
