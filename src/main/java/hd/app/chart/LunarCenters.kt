/*
 * Builds the lunar-return sections of the cycle screen and the calculations behind them.
 * monthCenters compares the natal chart with the return chart, splits the return's planets into
 * fast and slow, and classifies each center they touch. slowRuns then looks across neighbouring
 * lunar returns to date the span in which slow planets keep a center defined. centerFact and
 * slowNote turn both results into text for LunarWhere. LunarSounds lists the month's fast planets
 * with their fixings, drawn through FixAccent and FixPoles, and LunarLink reads the month profile
 * and the channels joining the Sun and Earth of both sides.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Engine
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Definition
import hd.engine.FixingHit
import hd.engine.FixingKind
import hd.engine.Fixings
import hd.engine.GATE_CENTER
import hd.engine.Julian
import hd.engine.LineState
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Медленные прогоны по центрам; при ошибке — пустая карта. */
private fun slowRunsOrEmpty(context: CycleContext, slow: List<Center>): Map<Center, SlowRun> =
  runCatching { slowRuns(context.natal, context.jd, slow) }.getOrDefault(emptyMap())

/** Акцент фиксации для звука активации. */
@Composable
private fun SoundAccent(activation: Activation, sound: Sound) = FixAccent(activation, sound.fix)

/** Окно поиска лунных возвращений в обе стороны от даты, в днях. */
private const val SPAN_DAYS = 760.0

/**
 * Slow planets of a return chart; every other planet in it counts as fast in monthCenters.
 */
private val SLOW_PLANETS =
    setOf(Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO, Planet.NORTH_NODE, Planet.SOUTH_NODE)

/** Названия месяцев в родительном падеже. */
private val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/**
 * Fast planets listed in LunarSounds; their order is the last tie-break when the rows are sorted.
 */
private val MONTH_PLANETS = listOf(
    Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS, Planet.JUPITER,
)

/** Центры, которые медленные планеты лунной карты определяют сверх натальных. */
private fun slowCenters(natal: Chart, lunar: Chart): Set<Center> =
    Definition(natal.activations + lunar.activations.filter { it.planet in SLOW_PLANETS }).definedCenters -
        natal.definition.definedCenters

/**
 * Центры, которые затрагивает лунная карта (без Луны личности): отсортированы по [MonthState].
 * Каналы, которые держатся только на медленных планетах, дают [MonthState.SLOW].
 */
internal fun monthCenters(natal: Chart, lunar: Chart): List<MonthCenter> {
    val natalDef = natal.definition
    // The month's activations without the personality Moon; both the fast and slow sets below are
    // taken from this list.
    val month = lunar.activations.filter { !(it.planet == Planet.MOON && it.side == Side.PERSONALITY) }
    val fast = month.filter { it.planet !in SLOW_PLANETS }
    val slow = month.filter { it.planet in SLOW_PLANETS }
    // withFast adds all month activations to the natal ones, while withSlow adds only the slow
    // ones, so the two differ exactly by what the fast planets add.
    val withFast = Definition(natal.activations + month)
    val withSlow = Definition(natal.activations + slow)
    // Channels that appear only once fast planets are added, so each needs at least one fast
    // planet. Natal channels are also in withSlow, so they never end up here.
    val fastOnly = withFast.definedChannels.filter { it !in withSlow.definedChannels }
    // Channels that the slow planets complete and the natal chart lacks.
    val slowOnly = withSlow.definedChannels.filter { it !in natalDef.definedChannels }
    // Normalised channel key: for example, a=34 and b=20 give "20-34".
    fun key(ch: ChannelDef) = "${minOf(ch.a, ch.b)}-${maxOf(ch.a, ch.b)}"
    // Канал касается центра, если хотя бы одни из его ворот лежат в этом центре.
    fun touches(ch: ChannelDef, c: Center) =
        GATE_CENTER[ch.a - 1] == c || GATE_CENTER[ch.b - 1] == c

    // Each center takes the first matching case. A natally defined center is OWN even if new
    // channels touch it, and a center touched by both new fast and new slow channels is NEW,
    // listing only the fast ones. The final stable sort orders by state and keeps Center order
    // within a state.
    return Center.entries.mapNotNull { c ->
        val gates = fast.filter { GATE_CENTER[it.gate - 1] == c }.map { it.gate }.distinct()
        val openedFast = fastOnly.filter { touches(it, c) }.map(::key)
        val openedSlow = slowOnly.filter { touches(it, c) }.map(::key)
        // Whether the natal chart has no gates in this center. It is reported only for NEW and
        // SLOW and forced to false otherwise.
        val joker = c in natalDef.completelyOpenCenters
        when {
            // Центр определён в натальной карте.
            c in natalDef.definedCenters ->
                if (gates.isNotEmpty()) MonthCenter(c, MonthState.OWN, emptyList(), gates, joker = false) else null

            // Центр определяют каналы, для которых нужны быстрые планеты месяца.
            openedFast.isNotEmpty() ->
                MonthCenter(c, MonthState.NEW, openedFast, gates, joker)

            // Центр определяют каналы, которые держатся на медленных планетах.
            openedSlow.isNotEmpty() ->
                MonthCenter(c, MonthState.SLOW, openedSlow, gates, joker)

            // Центр открыт, но в нём есть ворота месяца.
            gates.isNotEmpty() ->
                MonthCenter(c, MonthState.HANGING, emptyList(), gates, joker = false)

            else -> null
        }
    }.sortedBy { it.state.ordinal }
}

/**
 * Для каждого центра — непрерывная серия лунных возвращений вокруг [jd], в которых
 * медленные планеты определяют этот центр: откуда она началась, когда закончится,
 * и начинается ли или заканчивается она на ближайшем к [jd] возвращении.
 */
internal fun slowRuns(natal: Chart, jd: Double, centers: List<Center>): Map<Center, SlowRun> {
    // With no centers, no return search runs at all.
    if (centers.isEmpty()) return emptyMap()
    // All lunar returns within SPAN_DAYS before and after jd.
    val returns = Engine.cycles(natal, CycleKind.LUNAR_RETURN, jd - SPAN_DAYS, jd + SPAN_DAYS)
    // Index of the return nearest jd; an empty search gives an empty map.
    val now = returns.indices.minByOrNull { abs(returns[it].jd - jd) } ?: return emptyMap()
    // Centers that slow planets define beyond the natal ones, computed once per return and shared
    // by all centers.
    val hits = returns.map { slowCenters(natal, it.chart) }
    return centers.associateWith { c ->
        var start = now
        while (start > 0 && c in hits[start - 1]) start--
        var end = now
        while (end < returns.lastIndex && c in hits[end + 1]) end++
        SlowRun(
            fromJd = returns[start].jd,
            untilJd = returns.getOrNull(end + 1)?.jd,
            starts = start == now,
            ends = end == now && end < returns.lastIndex,
        )
    }
}

/** Месяц и год юлианской даты — «февраля 2026». */
internal fun monthOf(jd: Double): String {
    // Genitive month name plus year in the device's time zone; for example, a date in January 2026
    // gives "января 2026".
    val d = Julian.toInstant(jd).atZone(ZoneId.systemDefault())
    return "${MONTHS[d.monthValue - 1]} ${d.year}"
}

/** Короткая строка о том, что месяц делает с центром. */
fun centerFact(m: MonthCenter, run: SlowRun?): String {
    // Uses the singular label for exactly one item, and the plural label with a comma-joined list
    // otherwise; gates use the same word for both.
    fun list(one: String, many: String, items: List<Any>): String =
        if (items.size == 1) "$one ${items[0]}" else "$many ${items.joinToString(", ")}"

    // Suffix added only for centers that have no natal gates.
    val joker = if (m.joker) " · в вашей карте у него нет ни одних ворот" else ""
    return when (m.state) {
        MonthState.NEW -> "Определён в этом месяце · " + list("канал", "каналы", m.channels) + joker
        MonthState.SLOW -> {
            val chans = list("канал", "каналы", m.channels)
            // Start of the slow run: "с этого месяца" when it starts at the current return,
            // otherwise its first month. There is no suffix while runs are still loading or when
            // none was found.
            val since = run?.let { if (it.starts) " · с этого месяца" else " · с ${monthOf(it.fromJd)}" } ?: ""
            "Определён медленными планетами · " + chans + since + joker
        }
        MonthState.OWN -> "Ваш постоянный центр · " + list("ворота месяца", "ворота месяца", m.gates)
        MonthState.HANGING -> "Открыт · " + list("ворота месяца", "ворота месяца", m.gates)
    }
}

/** Текст о медленном определении центра с подставленными сроками; null, если текста нет. */
internal fun slowNote(texts: Map<String, String>, run: SlowRun): String? {
    // A run that both starts and ends at the current return is keyed as a start.
    val kind = when {
        run.starts -> "slow-start"
        run.ends -> "slow-end"
        else -> "slow-going"
    }
    // With no known end, the run reaches past the search window, and 760 days is a little over two
    // years; that is why this wording is fixed.
    val sroki = run.untilJd?.let { "примерно до ${monthOf(it)}" } ?: "ещё не меньше двух лет"
    val text = texts["cycle.lunarcenter part=$kind view=full"] ?: return null
    // Fills the {с} and {срок} placeholders; a text without them is returned unchanged.
    return text.replace("{с}", "с ${monthOf(run.fromJd)}").replace("{срок}", sroki)
}

/** Сворачиваемая секция с быстрыми планетами месяца (без Луны личности). */
@Composable
internal fun LunarSounds(ctx: CycleContext) {
    // Recomputed only when the context changes.
    val sounds = remember(ctx) {
        // Fixings are checked against natal and month activations together, so a fixing planet can
        // come from either chart.
        val fixings = Fixings(ctx.natal.activations + ctx.cycle.activations)
        ctx.cycle.activations
            .filter { it.planet in MONTH_PLANETS && !(it.planet == Planet.MOON && it.side == Side.PERSONALITY) }
            .map { Sound(it, readCycle(ctx, it), fixings.stateOf(it)) }
            .sortedWith(
                compareBy<Sound>({ it.weight }, { it.act.side != Side.PERSONALITY }, { MONTH_PLANETS.indexOf(it.act.planet) }),
            )
    }
    // With no fast planets, the section, its header and its divider are all left out.
    if (sounds.isEmpty()) return
    val head = tocHead("cycle-lunar-sounds", "Что ещё звучит в этом месяце")
    Row(
        Modifier.fillMaxWidth()
            .then(head.anchor)
            .clickable { head.toggle() }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Что ещё звучит в этом месяце",
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.text,
        )
    }
    if (head.open) {
        TocBody(head) {
            Column(Modifier.padding(start = 8.dp, bottom = 12.dp)) {
                sounds.forEachIndexed { idx, s ->
                    if (idx > 0) HorizontalDivider(color = Palette.outline)
                    // Среди первых трёх строк тяжёлые раскрываются сами.
                    SoundRow(ctx, s, open = idx < 3 && s.heavy)
                }
            }
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

/** Подпись одной фиксации: знак полюса и кто фиксирует. */
private fun fixedBy(ctx: CycleContext, s: Sound, hit: FixingHit): String {
    // Exaltation is marked with an up triangle; any other fixing kind gets a down triangle.
    val sign = if (hit.kind == FixingKind.EXALTATION) "▲" else "▽"
    // The fixing activation is compared with the row's own activation first, then looked up among
    // the natal activations. Any other source is labelled as the month's planet.
    val tail = when {
        hit.by == s.act -> "фиксирует сама эта планета"
        hit.by in ctx.natal.activations -> "фиксирует ${Names.of(hit.planet)} из вашей карты (${hit.by.gate}-е ворота)"
        else -> "фиксирует ${Names.of(hit.planet)} месяца (${hit.by.gate}-е ворота)"
    }
    return "$sign $tail"
}

/** Одна строка [LunarSounds]: заголовок со сводкой, по тапу — тексты планеты. */
@Composable
private fun SoundRow(ctx: CycleContext, s: Sound, open: Boolean) {
    val a = s.act
    // The head key is built from planet and side and matches the key passed to OpenOnce, so the
    // open state belongs to this row.
    val head = tocHead("cycle-sound-${a.planet}-${a.side}", "${Names.of(a.planet)} · ${a.gate}.${a.line}")
    OpenOnce(head, "cycle-sound-${a.planet}-${a.side}", open)
    val side = if (a.side == Side.DESIGN) "дизайна" else "личности"
    // The summary joins planet, side and gate.line, the reading's main title and one label per
    // fixing, separated by " · ".
    val summary = buildList {
        add("${Names.of(a.planet)} $side ${a.gate}.${a.line}")
        add(s.r.mainTitle())
        addAll(s.fix.hits.map { fixedBy(ctx, s, it) })
    }.joinToString(" · ")

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .then(head.anchor)
                .clickable { head.toggle() }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlanetMark(a.planet, Palette.sideIcon(a.side), Modifier.padding(end = 8.dp))
                    Text(
                        "${Names.of(a.planet)} · ${a.gate}.${a.line}",
                        color = Palette.side(a.side),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Text(summary, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Icon(
                if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Palette.text,
            )
        }
        if (head.open) {
            TocBody(head) {
                Column(Modifier.padding(bottom = 14.dp)) {
                    // An accent is passed only for fixed activations, and it is drawn after the
                    // planet texts.
                    val accent: (@Composable () -> Unit)? =
                        if (s.fix.isFixed) { { FixAccent(a, s.fix) } } else null
                    CyclePlanetTexts(ctx, a, s.heavy, accent)
                }
            }
        }
    }
}

/** Блок фиксаций активации месяца с рамочным текстом для её стороны. */
@Composable
fun FixAccent(a: Activation, fix: LineState) {
    // Footnote text for the activation's side. When it is missing, FixPoles gets null and shows no
    // footnote.
    val frame = rememberSubject("cycle.fix")[
        "cycle.fix part=frame side=${if (a.side == Side.DESIGN) "design" else "personality"} view=full",
    ]
    FixPoles(
        gate = a.gate, line = a.line, hits = fix.hits,
        title = "Акцент месяца",
        viaCurrent = frame,
    )
}

/**
 * Полюса фиксации ворот и линии: для каждой фиксации, у которой есть полный текст, —
 * знак, короткая подпись ворот и сам текст; под ними — необязательная приписка.
 */
@Composable
fun FixPoles(gate: Int, line: Int, hits: List<FixingHit>, title: String, viaCurrent: String?) {
    val gateTexts = rememberSubject("gate.$gate.$line")
    val cycleTexts = rememberSubject("cycle.fix.$gate")
    // A fixing without a full pole text is dropped. The short gate label may be null, in which
    // case only the sign is shown.
    val poles = hits.mapNotNull { hit ->
        val exaltation = hit.kind == FixingKind.EXALTATION
        val short = gateTexts[
            "gate.$gate.$line fixing=${if (exaltation) "exaltation" else "detriment"} view=short",
        ]
        val full = cycleTexts[
            "cycle.fix.$gate line=$line pole=${if (exaltation) "up" else "down"} view=full",
        ] ?: return@mapNotNull null
        Triple(
            if (exaltation) "▲" else "▽",
            short,
            full,
        )
    }
    // When no pole has text, neither the divider nor the title is drawn.
    if (poles.isEmpty()) return
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.outline)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        poles.forEach { (sign, short, full) ->
            val label = if (short != null) "$sign · $short" else sign
            Text(label, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            Markup(full)
        }
        viaCurrent?.let { Markup(it, color = Palette.textMuted) }
    }
}

/**
 * Профиль месяца по линиям Солнца личности и дизайна и каналы, которые соединяют
 * Солнце или Землю ума с Солнцем или Землёй тела.
 */
@Composable
fun LunarLink(ctx: CycleContext) {
    // All four activations (Sun and Earth on both sides) are required, plus the profile text;
    // otherwise the section is not drawn.
    val sunP = lunarLinkAt(ctx, Planet.SUN, Side.PERSONALITY) ?: return
    val earthP = lunarLinkAt(ctx, Planet.EARTH, Side.PERSONALITY) ?: return
    val sunD = lunarLinkAt(ctx, Planet.SUN, Side.DESIGN) ?: return
    val earthD = lunarLinkAt(ctx, Planet.EARTH, Side.DESIGN) ?: return
    val texts = rememberSubject("cycle.lunarlink")
    val profile = texts["cycle.lunarlink profile=${sunP.line}-${sunD.line} view=full"] ?: return
    // Ворота Солнца и Земли на стороне ума (личность) и тела (дизайн).
    val pA = mapOf(sunP.gate to "Солнце ума", earthP.gate to "Земля ума")
    val pB = mapOf(sunD.gate to "Солнце тела", earthD.gate to "Земля тела")
    class Link(val key: String, val mindGate: Int, val who: String)
    // A channel links the sides when one gate is a mind Sun or Earth gate and the other is a body
    // Sun or Earth gate. ma is the mind gate used in the text key, and ms is the body gate. If
    // both gates qualify both ways, the first branch decides.
    val links = CHANNELS.mapNotNull { ch ->
        val (ma, ms) = when {
            ch.a in pA && ch.b in pB -> ch.a to ch.b
            ch.b in pA && ch.a in pB -> ch.b to ch.a
            else -> return@mapNotNull null
        }
        Link("${minOf(ch.a, ch.b)}-${maxOf(ch.a, ch.b)}", ma, "${pA[ma]} и ${pB[ms]}")
    }

    val head = tocHead("cycle-lunar-link", "Как ум и тело связаны")
    Row(
        Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Как ум и тело связаны",
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.text,
        )
    }
    if (head.open) TocBody(head) {
        Column(Modifier.padding(start = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Профиль месяца ${sunP.line}/${sunD.line}" +
                    " · линия ума ${sunP.line}, линия тела ${sunD.line}",
                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
            )
            Markup(profile)
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Palette.outline)
            // A fallback text is shown only when no channel links the two sides.
            if (links.isEmpty()) texts["cycle.lunarlink part=none view=full"]?.let { Markup(it) }
            links.forEach { l ->
                Text("Канал ${l.key} · ${l.who}", color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
                texts["cycle.lunarlink channel=${l.key} mind=${l.mindGate} view=full"]?.let { Markup(it) }
            }
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

/** Первая активация лунной карты с заданными планетой и стороной. */
private fun lunarLinkAt(context: CycleContext, planet: Planet, side: Side): Activation? =
    context.cycle.activations.firstOrNull { it.planet == planet && it.side == side }

/** Сворачиваемая секция с центрами месяца из [monthCenters], у которых есть текст. */
@Composable
internal fun LunarWhere(ctx: CycleContext) {
    // Centers are remembered per context; an empty list hides the section before any slow-run
    // search starts.
    val active = remember(ctx) { monthCenters(ctx.natal, ctx.cycle) }
    if (active.isEmpty()) return
    val slow = active.filter { it.state == MonthState.SLOW }.map { it.center }
    // Starts as an empty map, so until the search finishes, SLOW centers show no start month and
    // no slow note. They then recompose with their runs.
    val runs by produceState(initialValue = emptyMap<Center, SlowRun>(), ctx) {
        // Поиск лунных возвращений тяжёлый — считаем вне главного потока.
        value = withContext(Dispatchers.Default) { slowRuns(ctx.natal, ctx.jd, slow) }
    }
    val texts = rememberSubject("cycle.lunarcenter")
    // Only centers that have a text for their state are listed, and the section is left out when
    // none has one.
    val shown = active.filter { lunarWhereText(texts, it) != null }
    if (shown.isEmpty()) return
    val head = tocHead("cycle-lunar-where", "Где это ощутится")
    Row(
        Modifier.fillMaxWidth().then(head.anchor).clickable { head.toggle() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Где это ощутится",
            modifier = Modifier.weight(1f),
            color = Palette.side(Side.PERSONALITY),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            if (head.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.text,
        )
    }
    if (head.open) TocBody(head) {
        Column(Modifier.padding(start = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            shown.forEachIndexed { i, mc ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Palette.outline)
                val run = runs[mc.center]
                Text(Names.of(mc.center), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(centerFact(mc, run), color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
                if (mc.state == MonthState.SLOW) {
                    // The slow note needs both a computed run and its text.
                    run?.let { slowNote(texts, it) }?.let { Markup(it, color = Palette.textMuted) }
                }
                lunarWhereText(texts, mc)?.let { Markup(it) }
            }
        }
    }
    HorizontalDivider(Modifier.padding(bottom = 12.dp), color = Palette.outline)
}

/** Текст центра для его состояния; SLOW читает тот же текст, что и NEW. */
private fun lunarWhereText(texts: Map<String, String>, mc: MonthCenter): String? {
    val st = when (mc.state) {
        MonthState.NEW, MonthState.SLOW -> "new"
        MonthState.OWN -> "own"
        MonthState.HANGING -> "hanging"
    }
    return texts["cycle.lunarcenter center=${subjectId(mc.center)} state=$st view=full"]
}

/** Тексты планеты месяца: тема ворот для весомой планеты, текст линии и акцент фиксации. */
@Composable
private fun CyclePlanetTexts(ctx: CycleContext, a: Activation, heavy: Boolean, accent: (@Composable () -> Unit)?) {
    val lessons = rememberSubject("gate.${a.gate}")
    val edge = rememberSubject("gate.${a.gate}.${a.line}")
    // The gate theme is read only for heavy planets; the line text is always tried, and the accent
    // comes last.
    if (heavy) lessons[LunarStoryKeys.gate(a.gate)]?.let { Markup(it) }
    edge[LunarStoryKeys.line(a.gate, a.line)]?.let { Markup(it) }
    accent?.invoke()
}
