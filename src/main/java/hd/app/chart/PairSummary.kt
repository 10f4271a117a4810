/*
 * Builds and draws the tab that compares two charts as a pair. pairSummary reads both definitions,
 * their composite and the connections between them, and returns similarity levels, support points
 * and hot spots, each list sorted by weight. PairSummaryTab caches that result and draws it in
 * folds; each fold takes its body from the subject's text map through summaryKey. Points and shown
 * split a list into a short head and an "Ещё" fold. pairSummaryKeys repeats the computation to
 * list the text keys that the computed sections may need.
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
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Center
import hd.engine.ChannelConnection
import hd.engine.Chart
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.DefinitionKind
import hd.engine.FixingKind
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Splits
import hd.engine.Who

import kotlin.math.abs

/** С какого числа совпавших центров — пункт «Зона покоя».  */
private const val COMFORT = 6

/** Сколько полученных фиксаций нужно для пунктов о подъёмах и падениях.  */
private const val FEW_FIXINGS = 4

private const val MANY_SPARK = 5

/** С какого числа совпавших центров уровень «Центры» считается похожим.  */
private const val SAME_CENTERS = 5

/** Сколько пунктов показывать сразу; остальное — в «Ещё».  */
private const val SHOWN = 3

/** Тема текстов итогов пары.  */
private const val SUBJECT = "pairsum"

/**
 * Plural type words for the "type-same" note. The type is passed through baseType first, so a
 * manifesting generator is looked up as GENERATOR.
 */
private val TYPE_PLURAL = mapOf(
    HdType.GENERATOR to "генераторы",
    HdType.PROJECTOR to "проекторы",
    HdType.MANIFESTOR to "манифесторы",
    HdType.REFLECTOR to "рефлекторы",
)

/** Скорость решений: 0 — сразу, 1 — по-разному, 2 — со временем.  */
private val SPEED_WORD = mapOf(
    0 to "в моменте",
    1 to "по-разному",
    2 to "со временем",
)

/**
 * Words for the Splits.kindOf result in the "Определённость" level note; getValue throws for a
 * kind that is not in this map.
 */
private val KIND_WORD = mapOf(
    DefinitionKind.NONE to "без определённости",
    DefinitionKind.SINGLE to "единичная",
    DefinitionKind.SPLIT to "разрыв",
    DefinitionKind.TRIPLE to "тройная",
    DefinitionKind.QUADRUPLE to "четверная",
)

/**
 * Words for the circuit labels returned by language(). "mixed" never counts as a shared language
 * and never yields the "circuit-diff" point.
 */
private val LANG_WORD = mapOf(
    "tribal" to "племенной",
    "collective" to "коллективный",
    "individual" to "индивидуальный",
    "mixed" to "поровну",
)

/** Электромагнитные каналы, которые дают в паре заметное напряжение.  */
private val HARD_EM = mapOf(
    "5-15" to "Запирает в поток",
    "21-45" to "Кто главный",
    "35-36" to "Эмоциональные горки",
)

/**
 * Title of the first fold, looked up with getValue by sections.same, so that value has to be one
 * of these three keys.
 */
private val SAME_TITLE = mapOf(
    "same" to "Больше похожи",
    "even" to "Поровну похожи и разные",
    "different" to "Больше разные",
)

/** Вкладка итогов пары: сходства видны всем, остальные разделы — подписчикам.  */
@Composable
internal fun PairSummaryTab(
    first: Chart,
    second: Chart,
    firstName: String,
    secondName: String,
    onOpen: (SummaryTarget) -> Unit,
) {
    // The summary is recomputed only when a chart or a name changes; names are part of the key
    // because they are written into the notes.
    val sections = remember(first, second, firstName, secondName) {
        pairSummary(first, second, firstName, secondName)
    }
    val texts = rememberSubject(SUBJECT)
    // Returns null when the map has no text for the key, and each caller then draws no body.
    fun text(facets: List<String>): String? = texts[summaryKey(facets)]
    TocAlwaysShown()
    Column(Modifier.fillMaxWidth()) {
        // The similarity fold is drawn whether or not the account is unlocked.
        PairFold(SAME_TITLE.getValue(sections.same), "sum-same", true, null, true) {
            Column {
                // One line per level; a level that differs is drawn in the muted colour.
                sections.levels.forEach { level ->
                    Text(
                        "${level.title} — ${if (level.same) "похоже" else "по-разному"}: ${level.note}",
                        color = if (level.same) Palette.text else Palette.textMuted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            // For example, same=even gives the key "pairsum context=pair same=even view=full".
            text(listOf("same=${sections.same}"))?.let { Markup(it) }
        }
        // A locked account sees a single ForSubscribers placeholder in place of the four folds
        // below.
        if (!Account.unlocked) {
            ForSubscribers("Что вас держит и горячие точки")
        } else {
            PairFold("Накал", "sum-spark", big = true, suffix = sections.sparkNote) {
                text(listOf("spark=${sections.sparkId}"))?.let { Markup(it) }
            }
            PairFold("Что вас держит", "sum-sup", big = true) {
                // Points receives the local text function, so point bodies use the same text map
                // and key format as the folds here.
                Points(sections.supports, "sum-sup", ::text, onOpen)
            }
            PairFold("Горячие точки", "sum-hot", big = true) {
                // Hot spots are drawn by PairSummaryHots, which receives the whole text map.
                PairSummaryHots(sections, texts, onOpen).Content()
            }
            PairFold("Что принять", "sum-end", big = true) {
                // This fold always asks for end=accept.
                text(listOf("end=accept"))?.let { Markup(it) }
            }
        }
    }
}

/**
 * Draws the head items from shown as separate folds, each with its text and a link to its section,
 * and puts the rest as compact cards in one "Ещё (n)" fold. Each fold key joins keyPrefix and the
 * point id.
 */
@Composable
internal fun Points(
    items: List<SummaryPoint>, keyPrefix: String, text: (List<String>) -> String?,
    onOpen: (SummaryTarget) -> Unit,
) {
    val (head, rest) = shown(items)
    Column(Modifier.fillMaxWidth()) {
        // The divider is left out only under the last head item, and only when no "Ещё" fold
        // follows.
        head.forEachIndexed { i, p ->
            PairFold(p.title, "$keyPrefix-${p.id}", suffix = p.note,
                divider = rest.isNotEmpty() || i != head.lastIndex) {
                text(p.facets)?.let { Markup(it) }
                MoreLink(p.target, onOpen)
            }
        }
        if (rest.isNotEmpty()) {
            PairFold("Ещё (${rest.size})", "$keyPrefix-more", divider = false) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    rest.forEach { p -> PointCard(p, text, onOpen) }
                }
            }
        }
    }
}

/** Ссылка «Подробнее» на раздел, куда ведёт пункт, со стрелкой. */
@Composable
private fun MoreLink(target: SummaryTarget, onOpen: (SummaryTarget) -> Unit) {
    // The whole row opens the target section; pairLink gets the target's title and fold.
    Row(Modifier.pairLink(target.title, target.fold).clickable { onOpen(target) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("Подробнее — «${target.title}»", color = Palette.textMuted, fontSize = 13.sp)
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(18.dp), tint = Palette.textMuted)
    }
}

/**
 * Compact form of a point, used inside the "Ещё" fold. The header row opens the target, and its
 * second line shows the note together with the target's title.
 */
@Composable
private fun PointCard(point: SummaryPoint, text: (List<String>) -> String?, onOpen: (SummaryTarget) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Заголовок пункта ведёт в раздел, на который указывает пункт.
        Row(Modifier.pairLink(point.target.title, point.target.fold).fillMaxWidth().clickable { onOpen(point.target) },
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(point.title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(point.note + " · " + point.target.title, color = Palette.textMuted, fontSize = 12.sp,
                    lineHeight = 16.sp)
            }
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(18.dp),
                tint = Palette.textMuted)
        }
        // Текст пункта — по ключу его фасетов; если текста нет, тела нет.
        text(point.facets)?.let { Markup(it) }
    }
}

/** Первые [SHOWN] пунктов с разными целями; остальное идёт в «Ещё». */
internal fun shown(all: List<SummaryPoint>): Pair<List<SummaryPoint>, List<SummaryPoint>> {
    val shown = mutableListOf<SummaryPoint>()
    // Single greedy pass in list order. A point whose target already appears in the head is
    // skipped, even while the head has fewer than SHOWN items. With targets TYPE, TYPE, CHANNELS,
    // PROFILE, CENTERS, the head is items 1, 3 and 4.
    all.forEach { p -> if (shown.size < SHOWN && shown.none { it.target == p.target }) shown.add(p) }
    // The rest keeps the input order, so the skipped duplicate target and the overflow both end up
    // in "Ещё".
    return shown to all.filterNot { it in shown }
}

/** Ключ текста пункта: фасеты и `context=pair` по возрастанию, между темой и `view=full`. */
internal fun summaryKey(facets: List<String>): String =
    (listOf(SUBJECT) + (facets + "context=pair").sorted() + "view=full").joinToString(" ")

/** Все ключи текстов итогов пары. */
internal fun pairSummaryKeys(first: Chart, second: Chart): List<String> {
    // The names are placeholders. Names only go into notes and never into facets, so the keys do
    // not depend on them.
    val sections = pairSummary(first, second, "1", "2")
    return buildList {
        // Facets are sorted together with context=pair. For example, support=circuit-same with
        // state=tribal gives "pairsum context=pair state=tribal support=circuit-same view=full".
        add(summaryKey(listOf("same=${sections.same}")))
        add(summaryKey(listOf("spark=${sections.sparkId}")))
        (sections.supports + sections.hots).forEach { add(summaryKey(it.facets)) }
        // When there are hot spots this key equals the next one, and distinct keeps only one copy.
        add(summaryKey(listOf(if (sections.hots.isEmpty()) "end=calm" else "end=accept")))
        add(summaryKey(listOf("end=accept")))
    }.distinct()
}

/** Собирает уровни сходства, пункты поддержки и горячие точки пары. */
internal fun pairSummary(
    first: Chart, second: Chart, firstName: String, secondName: String,
): PairSummaryData {
    val df = first.definition; val ds = second.definition
    // Composite definition built from both people's activations together; it shows what is defined
    // only when both charts are combined.
    val dc = Definition(df.activations + ds.activations)
    // byKind is read with getValue for three kinds, so the map must hold an entry for each of
    // them, even an empty one.
    val conns = Composite(df, ds)
    val byKind = conns.byKind
    val em = byKind.getValue(ConnectionKind.ELECTROMAGNETIC)
    val comp = byKind.getValue(ConnectionKind.COMPROMISE)
    val comn = byKind.getValue(ConnectionKind.COMPANIONSHIP)
    // baseType counts a manifesting generator as a generator, so the two count as the same type
    // and as a generator in the pair checks.
    val typeF = baseType(first.type); val typeS = baseType(second.type)
    // Decision speed bucket: 0 immediate, 1 varies, 2 over time.
    val spF = speed(first.authority); val spS = speed(second.authority)
    val defKind = Splits.kindOf(df); val defKindS = Splits.kindOf(ds)
    val profileF = first.profile; val profileS = second.profile
    // Two profile lines are tuned when they are equal or differ by exactly 3, as 1 and 4 or 3 and
    // 6. Both numbers in tuned pairs give the "profile-tune" point.
    val polN = tuned(profileF.personality, profileS.personality); val polE = tuned(profileF.design, profileS.design)
    val meet = meetings(profileF, profileS)
    val circF = language(df); val circS = language(ds)
    // Counts centers that have the same state in both charts, either both defined or both open.
    // For example, 6 matches makes the "Центры" level similar (at least SAME_CENTERS) and adds
    // "centers-same" (at least COMFORT).
    val sharedCenters = Center.entries.count {
        (it in df.definedCenters) == (it in ds.definedCenters)
    }
    val vF = first.variables; val vS = second.variables
    // Number of the four variables whose arrows differ, from 0 to 4. It drives the level,
    // "var-close" (at most 1) and "var-far" (at least 3).
    val arrowDiff = listOf(
        vF.determination to vS.determination, vF.environment to vS.environment,
        vF.awareness to vS.awareness, vF.perspective to vS.perspective,
    ).count { it.first.arrow != it.second.arrow }

    // Any value other than FIRST gives the second name.
    fun whoName(w: Who) = if (w == Who.FIRST) firstName else secondName

    // — Табличка —
    val levels = listOf(
        SummaryLevel("Тип", typeF == typeS, "${typeWord(typeF)} и ${typeWord(typeS)}"),
        SummaryLevel("Решения", spF == spS,
            "${authorityWord(first.authority)} и ${authorityWord(second.authority)}"),
        SummaryLevel("Определённость", defKind == defKindS, "${KIND_WORD.getValue(defKind)} и ${KIND_WORD.getValue(defKindS)}"),
        SummaryLevel("Профиль", polN || polE, "$profileF и $profileS"),
        SummaryLevel("Контуры", circF == circS && circF != "mixed",
            "${LANG_WORD.getValue(circF)} и ${LANG_WORD.getValue(circS)}"),
        SummaryLevel("Центры", sharedCenters >= SAME_CENTERS, "совпадают $sharedCenters из 9"),
        SummaryLevel("Переменные", arrowDiff <= 1,
            if (arrowDiff == 0) "все стрелки совпадают" else "разных стрелок — $arrowDiff"),
    )

    // Each reading describes one chart's gaps against the partner and the composite. Gaps with
    // closed = true feed "gap-closed" and the bridge check, and gaps with closed = false feed
    // "gap-open".
    val readF = reading(df, ds, dc); val readS = reading(ds, df, dc)
    // Compromise channels counted per owner; an owner with no channels is missing from the map and
    // is read as 0 below.
    val ownedBy = comp.groupingBy { it.owner }.eachCount()
    // yieldF counts compromise channels owned by SECOND and is shown as what the first person
    // yields; yieldS is the reverse.
    val yieldF = ownedBy[Who.SECOND] ?: 0; val yieldS = ownedBy[Who.FIRST] ?: 0
    // none means no compromise channels. oneway means one side has 0, or one side has at least
    // twice the other: 1 and 2 gives oneway. mutual covers everything else: 2 and 3 gives mutual,
    // because 3 < 4 and 2 < 6.
    val compState = when {
        comp.isEmpty() -> "none"
        yieldF == 0 || yieldS == 0 || yieldF >= yieldS * 2 || yieldS >= yieldF * 2 -> "oneway"
        else -> "mutual"
    }
    val gained = conns.gainedFixings
    val gainedUp = gained.count { it.kind == FixingKind.EXALTATION }
    // Every gained fixing that is not an exaltation counts as a fall.
    val gainedDown = gained.size - gainedUp
    // True only when the sacral center is defined in the composite and open in both single charts.
    val motorRise = dc.definedCenters.contains(Center.SACRAL) &&
        Center.SACRAL !in df.definedCenters && Center.SACRAL !in ds.definedCenters
    // True only when the throat reaches a motor in the composite but in neither single chart.
    val motorAligns = dc.throatConnectedToMotor &&
        !df.throatConnectedToMotor && !ds.throatConnectedToMotor
    // Centers that are defined only in the composite, used for the "centers-joint" point.
    val dcOnly = Center.entries.filter {
        dc.definedCenters.contains(it) && it !in df.definedCenters && it !in ds.definedCenters
    }
    // Connections with either gate in the throat. GATE_CENTER is indexed by gate number minus 1,
    // so gates count from 1.
    val throatTouched = conns.connections.filter {
        hd.engine.GATE_CENTER[it.channel.a - 1] == Center.THROAT ||
            hd.engine.GATE_CENTER[it.channel.b - 1] == Center.THROAT
    }
    val seen = sightings(NodePerson(firstName, first), NodePerson(secondName, second))
    val angF = angleId(profileF); val angS = angleId(profileS)

    // — Поддержка —
    val supports = mutableListOf<SummaryPoint>()
    // Facets are always support=<id>, plus state=<key> when a key is given; the weight only sets
    // the order.
    fun support(id: String, weight: Int, title: String, note: String, target: SummaryTarget, key: String? = null) =
        supports.add(SummaryPoint(id, listOfNotNull("support=$id", key?.let { "state=$it" }), title, note, target, weight))
    if (motorRise || motorAligns)
        support("type-joint", 9, "Сила, которой нет ни у одного",
            listOfNotNull(
                if (motorRise) "сакральный центр" else null,
                if (motorAligns) "мотор к горлу" else null,
            ).joinToString(" и ") + " — только вместе", SummaryTarget.TYPE)
    if (comn.isNotEmpty())
        support("companion", 8, "Понимание без слов",
            "компаньонство: " + codes(comn), SummaryTarget.CHANNELS)
    if (polN && polE)
        support("profile-tune", 8, "Профили созвучны",
            "личность: ${profileF.personality}-я и ${profileS.personality}-я · дизайн: ${profileF.design}-я и ${profileS.design}-я",
            SummaryTarget.PROFILE)
    val closedWays = listOf(
        readF to Who.FIRST, readS to Who.SECOND,
    ).filter { it.first.gaps.any { g -> g.closed } }
    if (closedWays.isNotEmpty())
        // Counted once for the pair, however many people and gaps have closed gaps; the note lists
        // each such person.
        support("gap-closed", 7, "Партнёр соединяет разрыв",
            closedWays.joinToString("; ") { (_, w) ->
                "${whoName(w)}: соединяет ${whoName(other(w))}"
            }, SummaryTarget.DEFINITION)
    if (seen.isNotEmpty())
        support("nodes-see", 7, "Один живёт среди тех, кого замечает другой",
            seen.joinToString("; ") { "${it.viewer} замечает тех, среди кого живёт ${it.liver}" },
            SummaryTarget.NODES)
    // Matches one generator (a manifesting generator counts as one) and one projector, in either
    // order. Two generators do not match, because the set would have one element.
    if (setOf(typeF, typeS) == setOf(HdType.GENERATOR, HdType.PROJECTOR))
        support("type-gp", 7, "Генератор и проектор",
            "${typeWord(typeF)} и ${typeWord(typeS)}", SummaryTarget.TYPE)
    // The sacral center is dropped here when motorRise has already reported it under "type-joint".
    // If nothing is left, no point is added.
    dcOnly.filterNot { motorRise && it == Center.SACRAL }
        .takeIf { it.isNotEmpty() }?.let {
            support("centers-joint", 6, "Центры, которые есть только вместе",
                it.joinToString(", ") { c -> centerWord(c) }, SummaryTarget.CENTERS)
        }
    if (typeF == typeS)
        support("type-same", 6, "Один тип", "оба — ${TYPE_PLURAL.getValue(typeF)}", SummaryTarget.TYPE)
    if (spF == spS)
        support("auth-same", 6, "Одна скорость решений",
            "${authorityWord(first.authority)} и ${authorityWord(second.authority)}", SummaryTarget.AUTHORITY)
    if (compState == "mutual")
        support("compromise-mutual", 6, "Уступаете оба",
            "уступает $firstName — $yieldF, $secondName — $yieldS", SummaryTarget.CHANNELS)
    // Needs at least 4 gained fixings and at least twice as many rises as falls. For example, 3
    // rises and 1 fall qualifies, 2 and 2 does not, and all rises with 0 falls qualifies.
    if (gained.size >= FEW_FIXINGS && gainedUp >= gainedDown * 2)
        support("fix-up", 6, "Лёгкость, которую вы приносите",
            "подъёмов $gainedUp, падений $gainedDown", SummaryTarget.FIXINGS)
    if (circF == circS && circF != "mixed")
        support("circuit-same", 5, "Один язык", "оба — ${LANG_WORD.getValue(circF)}",
            SummaryTarget.CHANNELS, circF)
    if (sharedCenters >= COMFORT)
        support("centers-same", 5, "Зона покоя", "совпадают $sharedCenters центров из 9", SummaryTarget.CENTERS)
    if (arrowDiff <= 1)
        support("var-close", 4, "Похожее устройство",
            if (arrowDiff == 0) "все стрелки совпадают" else "одна стрелка разная", SummaryTarget.VARIABLES)
    if (angF == angS)
        support("angle-same", 3, "Один угол", "оба — ${ANGLE_NAMES.getValue(angF)}",
            SummaryTarget.PROFILE, angF)
    // по убыванию веса
    val supportsSorted = supports.sortedByDescending { it.weight }

    // — Горячие точки —
    val hots = mutableListOf<SummaryPoint>()
    fun hot(id: String, weight: Int, title: String, note: String, target: SummaryTarget, key: String? = null) =
        hots.add(SummaryPoint(id, listOfNotNull("hot=$id", key?.let { "state=$it" }), title, note, target, weight))
    // Each hard channel becomes its own point. They all share the id "em-hard", but state=<code>
    // keeps their text keys apart.
    val hard = em.filter { HARD_EM.containsKey(code(it)) }
    hard.forEach { hot("em-hard", 10, HARD_EM.getValue(code(it)), code(it) + channelName(it),
        SummaryTarget.CHANNELS, code(it)) }
    // Keeps a person when one of their closed gaps is bridged, along bridgePath in their own
    // definition and the composite, by a compromise channel owned by the other person.
    val bridge = listOf(
        Triple(readF, df, Who.FIRST), Triple(readS, ds, Who.SECOND),
    ).filter { (r, d, w) ->
        r.gaps.filter { it.closed }.any { g ->
            bridgePath(g.gap, d, dc).any { b -> comp.any { it.channel == b && it.owner == other(w) } }
        }
    }
    if (bridge.isNotEmpty())
        hot("bridge-compromise", 9, "Мост на компромиссе",
            bridge.joinToString("; ") { (_, _, w) ->
                "${whoName(w)}: мост — компромисс, канал — ${whoName(other(w))}"
            }, SummaryTarget.DEFINITION)
    if (setOf(typeF, typeS) == setOf(HdType.MANIFESTOR, HdType.GENERATOR))
        hot("type-mg", 8, "Манифестор и генератор",
            "${typeWord(typeF)} и ${typeWord(typeS)}", SummaryTarget.TYPE)
    if (Center.SOLAR_PLEXUS in dc.definedCenters) {
        val solarF = Center.SOLAR_PLEXUS in df.definedCenters
        val solarS = Center.SOLAR_PLEXUS in ds.definedCenters
        val (sState, sNote) = when {
            solarF && solarS -> "both" to "солнечное сплетение определено у обоих"
            !solarF && !solarS -> "joint" to
                "солнечное сплетение определяется только вместе"
            else -> "cond" to "солнечное сплетение: ${if (solarF) firstName else secondName} — определено, " +
                "${if (solarF) secondName else firstName} — открыто"
        }
        // Weight 8 only when the solar plexus is defined in neither chart and only in the
        // composite; both and cond weigh 6.
        hot("solar", if (sState == "joint") 8 else 6, "Эмоциональная пара",
            sNote, SummaryTarget.AUTHORITY, sState)
    }
    val openWays = listOf(
        readF to Who.FIRST, readS to Who.SECOND,
    ).filter { it.first.gaps.any { g -> !g.closed } }
    if (openWays.isNotEmpty())
        hot("gap-open", 7, "Разрыв, который остаётся",
            openWays.joinToString("; ") { (_, w) ->
                "${whoName(w)}: ${whoName(other(w))} не соединяет"
            }, SummaryTarget.DEFINITION)
    if (Center.THROAT in dc.definedCenters && !dc.throatConnectedToMotor)
        hot("voice-still", 7, "Голос без действия", "горло пары не связано с мотором", SummaryTarget.CENTERS)
    // Weight 7 when every compromise channel is in dissonance, and 5 when only some are.
    val compDiss = comp.filter { linesOf(it, conns) == "dissonance" }
    if (compDiss.isNotEmpty())
        hot("compromise-diss", if (compDiss.size == comp.size) 7 else 5,
            "Компромисс, который трёт", "в диссонансе: ${codes(compDiss)}", SummaryTarget.CHANNELS)
    if (spF != spS)
        // A gap of 2 is only possible between speed 0 and speed 2 and weighs 6; neighbouring
        // speeds weigh 4.
        hot("auth-speed", if (abs(spF - spS) == 2) 6 else 4, "Разная скорость решений",
            "${authorityWord(first.authority)} (${SPEED_WORD.getValue(spF)}) и " +
                "${authorityWord(second.authority)} (${SPEED_WORD.getValue(spS)})", SummaryTarget.AUTHORITY)
    // Only when exactly one of the two has a defined heart center; d is the name of that person.
    if ((Center.HEART in df.definedCenters) != (Center.HEART in ds.definedCenters)) {
        val d = if (Center.HEART in df.definedCenters) firstName else secondName
        hot("heart-cond", 5, "Чья воля", "сердечный центр: $d — определён, ${if (d == firstName) secondName else firstName} — открыт",
            SummaryTarget.CENTERS)
    }
    if (gained.size >= FEW_FIXINGS && gainedDown >= gainedUp * 2)
        hot("fix-down", 5, "Работа, которую вы приносите",
            "падений $gainedDown, подъёмов $gainedUp", SummaryTarget.FIXINGS)
    if (compState == "oneway")
        hot("compromise-oneway", 4, "Уступает один",
            "уступает $firstName — $yieldF, $secondName — $yieldS", SummaryTarget.CHANNELS)
    // Compromise channels that touch the throat. The note below reads each owner with !!, so these
    // connections must carry an owner.
    val throatCompromise = throatTouched.filter { it.kind == ConnectionKind.COMPROMISE }
    if (throatCompromise.isNotEmpty())
        hot("voice-compromise", 4, "Один говорит за двоих",
            throatCompromise.joinToString("; ") { code(it) + ", канал — " + whoName(it.owner!!) },
            SummaryTarget.CENTERS)
    // all() is true for an empty list, so the isNotEmpty check keeps a pair with no
    // electromagnetic channels out of this point.
    if (em.isNotEmpty() && em.all { linesOf(it, conns) == "dissonance" })
        hot("em-diss", 4, "Притяжение со вспышками",
            "в диссонансе: ${codes(em)}", SummaryTarget.CHANNELS)
    if (meet.isEmpty())
        hot("profile-diss", 3, "Профили без общих линий", "$profileF и $profileS", SummaryTarget.PROFILE)
    // arrowDiff here is 3 or 4, so the note has only two forms.
    if (arrowDiff >= 3)
        hot("var-far", 3, "Разное устройство",
            if (arrowDiff == 4) "все стрелки разные" else "разных стрелок — 3", SummaryTarget.VARIABLES)
    if (circF != circS && circF != "mixed" && circS != "mixed")
        hot("circuit-diff", 3, "Два языка", "$firstName — ${LANG_WORD.getValue(circF)}, " +
            "$secondName — ${LANG_WORD.getValue(circS)}", SummaryTarget.CHANNELS,
            listOf(circF, circS).sorted().joinToString("-"))
    if (angF != angS)
        hot("angle-diff", 2, "Разные углы", "$firstName — ${ANGLE_NAMES.getValue(angF)}, " +
            "$secondName — ${ANGLE_NAMES.getValue(angS)}", SummaryTarget.PROFILE,
            listOf(angF, angS).sorted().joinToString("-"))
    // sortedByDescending is stable, so points of equal weight keep the order they were added in,
    // here and in supportsSorted; shown then depends on that order.
    val hotsSorted = hots.sortedByDescending { it.weight }

    // Every electromagnetic channel as code plus name, joined by " · ", or null when there are
    // none.
    val spark = if (em.isNotEmpty()) em.joinToString(" · ") { code(it) + channelName(it) } else null
    return PairSummaryData(levels, em.size, spark, supportsSorted, hotsSorted)
}

/**
 * For example, 2 and 5 are tuned, 2 and 4 are not.
 */
private fun tuned(x: Int, y: Int): Boolean = x == y || abs(x - y) == 3
private fun other(w: Who): Who = if (w == Who.FIRST) Who.SECOND else Who.FIRST
private fun baseType(t: HdType): HdType = if (t == HdType.MANIFESTING_GENERATOR) HdType.GENERATOR else t
private fun typeWord(t: HdType): String = Names.of(t).lowercase()
/**
 * An exhaustive when over Authority, so a new authority value fails to compile until it is given a
 * speed.
 */
private fun speed(a: Authority): Int = when (a) {
    Authority.SACRAL, Authority.SPLENIC -> 0
    Authority.EGO, Authority.SELF -> 1
    Authority.EMOTIONAL, Authority.MENTAL, Authority.LUNAR -> 2
}

private fun authorityWord(a: Authority): String = when (a) {
    Authority.SACRAL -> "сакральный"; Authority.SPLENIC -> "селезёночный"; Authority.EGO -> "эго"
    Authority.SELF -> "самопроецируемый"; Authority.EMOTIONAL -> "эмоциональный"
    Authority.MENTAL -> "ментальный"; Authority.LUNAR -> "лунный"
}

/**
 * G is special-cased with its own word; other centers use their lowercased Names entry.
 */
private fun centerWord(c: Center): String =
    if (c == Center.G) "Джи" else Names.of(c).lowercase()

/**
 * The lower gate always comes first: a channel stored as 36 and 35 gives "35-36", the form used by
 * the HARD_EM keys.
 */
private fun code(c: ChannelConnection): String =
    minOf(c.channel.a, c.channel.b).toString() + "-" +
        maxOf(c.channel.a, c.channel.b).toString()
private fun codes(list: List<ChannelConnection>): String = list.joinToString(", ") { code(it) }
/**
 * The leading space lets the name follow the code directly; the result is empty when Content has
 * no name for the channel.
 */
private fun channelName(c: ChannelConnection): String =
    Content.channel(c.channel.key)?.name?.let { " $it" } ?: ""
