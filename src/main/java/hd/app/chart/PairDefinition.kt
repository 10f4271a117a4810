/*
 * Builds a pair "definition" tab from two Definitions. It merges both activation lists into a
 * joint Definition and classifies each person and the joint with Splits.kindOf. For each person,
 * reading() works out how the partner closes that person's independent gaps. PairDefinitionTab,
 * PersonGaps and BridgeTalk look texts up in a subject map by keys. pairDefinitionKeys rebuilds
 * the same keys in the same conditions without any UI, so the two must change together. bridgePath
 * and bridgeItems supply the bridge channels and gates that the per-gap folds render.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Circuit
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.DefinitionKind
import hd.engine.Gap
import hd.engine.GapKind
import hd.engine.GATE_CENTER
import hd.engine.Splits
import hd.engine.Who

/**
 * Вкладка «Определённость» в паре: вид определённости каждого, вид общей
 * определённости пары и то, как каждый закрывает разрывы другого.
 */
@Composable
fun PairDefinitionTab(first: Definition, second: Definition, firstName: String, secondName: String) {
    // The joint definition is recomputed only when either person's Definition changes; it is
    // simply both activation lists concatenated.
    val joint = remember(first, second) { Definition(first.activations + second.activations) }
    val map = rememberSubject(SUBJECT)
    // reading is asymmetric: firstReading describes first's gaps as closed by second, and
    // secondReading the reverse.
    val firstReading = remember(first, second) { reading(first, second, joint) }
    val secondReading = remember(first, second) { reading(second, first, joint) }
    val ka = Splits.kindOf(first)
    val kb = Splits.kindOf(second)
    // Sorting the two kinds by ordinal makes the pair key independent of who is first. Equal
    // ordinals keep first's kind in front. Kinds at ordinals 2 and 1 put second's kind in loK.
    val (loK, hiK) = if (ka.ordinal <= kb.ordinal) ka to kb else kb to ka

    // Ключ текста: тема, отсортированные части вместе с context=pair, затем view=full.
    fun text(vararg parts: String): String? =
        map[(listOf(SUBJECT) + (parts.toList() + "context=pair").sorted() + "view=full").joinToString(" ")]

    // The local text helper sorts the parts together with "context=pair". For example,
    // text("pair=single-split") looks up "defpair context=pair pair=single-split view=full".
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The heading shows the lower kind's name as stored and the higher one with its first
        // letter lowercased. For example, SINGLE below SPLIT reads "Единичная + разрыв".
        Text(
            text = KIND_NAMES.getValue(loK) + " + " + labelOf(KIND_NAMES.getValue(hiK)),
            color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp)
        )
        // For locked accounts, only the heading and the subscriber placeholder are shown. The
        // labelled return skips everything else in the column.
        if (!Account.unlocked) {
            ForSubscribers("Определённость в паре")
            return@Column
        }

        // Every lookup goes through ?.let, so a key with no text in the map silently renders
        // nothing.
        text("pair=${kindId(loK)}-${kindId(hiK)}")?.let { Markup(it) }
        // The "whole" heading sits inside the let, so it appears only when the joint kind is not
        // NONE and its text exists.
        val wholeKind = Splits.kindOf(joint)
        if (wholeKind != DefinitionKind.NONE) {
            text("whole=${kindId(wholeKind)}")?.let {
                Text("Ваша пара как одно целое", color = Palette.text, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                Markup(it)
            }
        }
        // каждый закрывает хотя бы один разрыв другого
        val mutual = firstReading.gaps.any { it.closed } && secondReading.gaps.any { it.closed }
        if (mutual) text("case=mutual")?.let { Markup(it) }
        // у обоих единичная, а вместе получается больше одной области
        if (ka == DefinitionKind.SINGLE && kb == DefinitionKind.SINGLE && joint.areas.size > 1) {
            text("case=joint")?.let { Markup(it) }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            // Remembering the reference keyed on map keeps the callback identity stable across
            // recompositions while the map stays the same.
            val f1 = remember(map) { ::text }
            // First's folds are treated as "enough" (more collapsed) only when second has no gaps
            // to show. Second's folds always get true.
            PersonGaps(firstReading, firstName, secondName, f1, first, second, joint, secondReading.gaps.isEmpty())
            val f2 = remember(map) { ::text }
            PersonGaps(secondReading, secondName, firstName, f2, second, first, joint, true)
        }
    }
}

/**
 * Same key format as the local text helper in PairDefinitionTab; both must build identical
 * strings.
 */
private fun pairDefinitionKeyOf(vararg extra: String): String =
    (listOf(SUBJECT) + (extra.toList() + "context=pair").sorted() + "view=full").joinToString(" ")

/**
 * Ключи всех текстов, которые [PairDefinitionTab] показывает для той же пары
 * в том же порядке аргументов.
 */
fun pairDefinitionKeys(first: Definition, second: Definition): List<String> {
    // Repeats the tab's derivations so the emitted keys follow the same branches.
    val joint = Definition(first.activations + second.activations)
    val ka = Splits.kindOf(first)
    val kb = Splits.kindOf(second)
    val (loK, hiK) = if (ka.ordinal <= kb.ordinal) ka to kb else kb to ka
    val firstReading = reading(first, second, joint)
    val secondReading = reading(second, first, joint)

    val out = mutableListOf<String>()
    out.add(pairDefinitionKeyOf("pair=${kindId(loK)}-${kindId(hiK)}"))
    // takeIf turns NONE into null, matching the tab's skip of the whole section.
    val wholeKind = Splits.kindOf(joint).takeIf { it != DefinitionKind.NONE }
    if (wholeKind != null) out.add(pairDefinitionKeyOf("whole=${kindId(wholeKind)}"))
    if (firstReading.gaps.any { it.closed } && secondReading.gaps.any { it.closed }) out.add(pairDefinitionKeyOf("case=mutual"))
    if (ka == DefinitionKind.SINGLE && kb == DefinitionKind.SINGLE && joint.areas.size > 1) {
        out.add(pairDefinitionKeyOf("case=joint"))
    }
    // Each Triple is (reading, own, other), first person then second, the same order as the two
    // PersonGaps calls.
    for (personReading in listOf(Triple(firstReading, first, second), Triple(secondReading, second, first))) {
        val rd = personReading.first
        val own = personReading.second
        val other = personReading.third
        // без разрывов PersonGaps ничего не показывает
        if (rd.gaps.isEmpty()) continue
        // Triple and quadruple kinds get one summary key and no per-gap keys. For example, two
        // gaps with one closed give "defpair context=pair got=partial kind=triple view=full".
        if (rd.kind == DefinitionKind.TRIPLE || rd.kind == DefinitionKind.QUADRUPLE) {
            val whole = when {
                rd.gaps.all { it.closed } -> "full"
                rd.gaps.any { it.closed } -> "partial"
                else -> "not"
            }
            out.add(pairDefinitionKeyOf("got=$whole", "kind=${kindId(rd.kind)}"))
            if (whole == "full") out.add(pairDefinitionKeyOf("gave=all"))
            continue
        }
        // Per gap, mirrors one PersonGaps fold: a got key, then, for closed gaps, the talk and
        // compromise keys that BridgeTalk may show.
        for (g in rd.gaps) {
            out.add(pairDefinitionKeyOf("got=${g.mode}"))
            if (g.closed) {
                val path = bridgePath(g.gap, own, joint)
                val talks = path.map { talkId(it.circuit) }.distinct()
                if (talks.size > 1) out.add(pairDefinitionKeyOf("talk=several"))
                for (e in talks) out.add(pairDefinitionKeyOf("talk=$e"))
                val composite = Composite(own, other)
                // For each path channel, the first composite connection on that channel is taken.
                // A compromise owned by SECOND adds the compromise key.
                val pathKeys = path.mapNotNull { c -> composite.connections.firstOrNull { it.channel == c } }
                if (pathKeys.any { it.kind == ConnectionKind.COMPROMISE && it.owner == Who.SECOND }) {
                    out.add(pairDefinitionKeyOf("bridge=compromise"))
                }
            }
        }
        if (rd.kind != DefinitionKind.TRIPLE && rd.kind != DefinitionKind.QUADRUPLE) {
            // One gave key per distinct mode among closed gaps, like the final fold in PersonGaps.
            for (g in rd.gaps.filter { it.closed }.map { it.mode }.distinct()) {
                out.add(pairDefinitionKeyOf("gave=$g"))
            }
        }
    }
    // distinct drops repeats, such as "talk=logic" coming from two different gaps.
    return out.distinct()
}

/**
 * Разрывы одного человека и то, как их закрывает партнёр. [enough] сворачивает
 * блоки, которые иначе были бы раскрыты.
 */
@Composable
private fun PersonGaps(
    reading: Reading,
    ownName: String,
    partnerName: String,
    text: (Array<out String>) -> String?,
    own: Definition,
    other: Definition,
    joint: Definition,
    enough: Boolean
) {
    // A person without gaps gets no section at all, which is why pairDefinitionKeys skips such
    // readings.
    if (reading.gaps.isEmpty()) return
    // This map holds bridge texts keyed by the question strings that bridgeItems builds.
    val map = rememberSubject("bridge")
    val myKind = labelOf(KIND_NAMES.getValue(reading.kind))
    // Adapts the vararg call to the array-taking text callback.
    fun t(vararg parts: String) = text(parts)
    // у тройной и четверной определённости показывается только итог по всем разрывам
    if (reading.kind == DefinitionKind.TRIPLE || reading.kind == DefinitionKind.QUADRUPLE) {
        // gaps is non-empty here, so all and any give a real split. All closed gives "full", some
        // gives "partial", none gives "not".
        val got = when {
            reading.gaps.all { it.closed } -> "full"
            reading.gaps.any { it.closed } -> "partial"
            else -> "not"
        }
        // The summary fold starts open when the pair is not "enough" or when the partner closes
        // every gap.
        PairFold(
            "$ownName · $myKind",
            "def-$ownName",
            suffix = when (got) {
                "full" -> "$partnerName соединяет все части"
                "partial" -> "$partnerName соединяет часть"
                else -> "$partnerName не соединяет частей"
            },
            initially = !enough || got == "full"
        ) {
            t("got=$got", "kind=${kindId(reading.kind)}")?.let { Markup(it) }
        }
        if (got == "full") {
            // The "you close" fold exists only for the "full" case, with text under "gave=all".
            PairFold("$partnerName — вы закрываете", "def-gave-$ownName", initially = !enough) {
                t("gave=all")?.let { Markup(it) }
            }
        }
        return
    }
    // The distinct modes of closed gaps decide whether a final "you close" fold appears.
    val gave = reading.gaps.filter { it.closed }.map { it.mode }.distinct()
    reading.gaps.forEachIndexed { i, g ->
        val sub = when (g.mode) {
            "long" -> "$partnerName закрывает его окольным путём"
            "gate", "channel" -> "$partnerName закрывает его"
            else -> "$partnerName его не закрывает"
        }
        // With enough true and nothing given, only the last gap's fold starts collapsed. For
        // example, with three gaps, folds 0 and 1 open and fold 2 stays closed.
        PairFold(
            "$ownName · $myKind",
            "def-$ownName-$i",
            suffix = sub,
            initially = !enough || gave.isNotEmpty() || i != reading.gaps.lastIndex
        ) {
            t("got=${g.mode}")?.let { Markup(it) }
            if (g.closed) {
                // Keyed on text, so the callback passed to BridgeTalk keeps its identity while the
                // parent callback is unchanged.
                val talk = remember(text) { ::t }
                BridgeTalk(g, own, other, joint, talk)
            }
            // Items come partner-first from bridgeItems. The header names channels for wide gaps
            // and gates for narrow ones.
            val items = bridgeItems(g)
            if (items.isNotEmpty()) {
                Text(
                    if (g.gap.kind == GapKind.WIDE) "Каналы, которые соединяют разрыв"
                    else "Ворота, которые соединяют разрыв",
                    color = Palette.textMuted, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                // An unclosed gap shows only a bullet list of labels, without looking up bridge
                // texts.
                if (!g.closed) {
                    Markup(items.joinToString("\n") { "- ${it.second}" })
                } else {
                    // For closed gaps, each item's text is fetched by its question key and cut to
                    // the "Отношения" section. Items lacking either are skipped.
                    items.forEach { (question, label, mine) ->
                        // показываются только мосты, у которых есть раздел «Отношения»
                        val body = map[question]?.let { sectionOf(it, "Отношения") } ?: return@forEach
                        Text(
                            if (mine) "$label — даёт $partnerName" else label,
                            color = Palette.text, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        Markup(body)
                    }
                }
            }
        }
    }
    if (gave.isNotEmpty()) {
        PairFold("$partnerName — вы закрываете", "def-gave-$ownName", initially = !enough) {
            for (g in gave) t("gave=$g")?.let { Markup(it) }
        }
    }
}

/** Как идёт разговор через мост: виды контуров на пути и компромиссные связи на нём. */
@Composable
private fun BridgeTalk(
    g: GapReading,
    own: Definition,
    other: Definition,
    joint: Definition,
    text: (Array<out String>) -> String?
) {
    // The path is cached per gap and joint definition. An empty path hides the whole block,
    // heading included.
    val path = remember(g, joint) { bridgePath(g.gap, own, joint) }
    if (path.isEmpty()) return
    Text(
        "Как вы говорите через мост",
        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
    // Talk kinds come from the circuits of the path channels. When there is more than one kind,
    // the "several" text comes before the individual ones.
    val kinds = path.map { talkId(it.circuit) }.distinct()
    if (kinds.size > 1) text(arrayOf("talk=several"))?.let { Markup(it) }
    kinds.forEach { kind -> text(arrayOf("talk=$kind"))?.let { Markup(it) } }
    val composite = remember(own, other) { Composite(own, other) }
    // A compromise text appears when any path channel's first composite connection is a compromise
    // owned by SECOND.
    if (path.any { c ->
            composite.connections.firstOrNull { it.channel == c }
                ?.let { it.kind == ConnectionKind.COMPROMISE && it.owner == Who.SECOND } == true
        }
    ) {
        text(arrayOf("bridge=compromise"))?.let { Markup(it) }
    }
}

/**
 * Каналы общей определённости, лежащие на кратчайшем пути между двумя сторонами
 * разрыва, без собственных каналов [own]; отсортированы по удалённости от стороны A.
 */
fun bridgePath(gap: Gap, own: Definition, joint: Definition): List<ChannelDef> {
    // Each joint channel becomes an undirected edge between the centers of its two gates. Gates
    // are 1-based, hence the -1 index into GATE_CENTER.
    val chans = joint.definedChannels.map { Triple(GATE_CENTER[it.a - 1], GATE_CENTER[it.b - 1], it) }
    // расстояния в каналах от заданного набора центров (поиск в ширину)
    fun dist(start: Set<Center>): Map<Center, Int> {
        val d = HashMap<Center, Int>()
        val q = ArrayDeque<Center>()
        for (s in start) { d[s] = 0; q.add(s) }
        while (q.isNotEmpty()) {
            val n = q.removeFirst()
            for ((x, y, _) in chans) {
                val m = if (n == x) y else if (n == y) x else continue
                if (m !in d) { d[m] = d.getValue(n) + 1; q.add(m) }
            }
        }
        return d
    }
    val distA = dist(gap.areaA)
    val distB = dist(gap.areaB)
    // total is the shortest distance from side A to any center of side B. If B is unreachable from
    // A, there is no path and the result is empty.
    val total = gap.areaB.mapNotNull { distA[it] }.minOrNull() ?: return emptyList()
    val onPath = mutableListOf<ChannelDef>()
    for ((x, y, c) in chans) {
        val dx = distA[x]; val dy = distA[y]
        val ex = distB[x]; val ey = distB[y]
        // A channel lies on a shortest path when, in either orientation, distance from A plus one
        // plus distance to B equals total. For example, distA[X]=1, distB[Y]=1 and total=3 gives
        // 1+1+1=3.
        val through = (dx != null && ey != null && dx + 1 + ey == total) ||
                (dy != null && ex != null && dy + 1 + ex == total)
        if (through) onPath.add(c)
    }
    // The person's own channels are dropped. The rest are ordered by their nearer endpoint's
    // distance from A, and 99 puts endpoints unreached from A last.
    return onPath.filterNot { it in own.definedChannels }
        .sortedBy { minOf(distA[GATE_CENTER[it.a - 1]] ?: 99, distA[GATE_CENTER[it.b - 1]] ?: 99) }
}

/** Ключ вида разговора по контуру канала. */
private fun talkId(c: Circuit) = when (c) {
    // Maps each channel circuit to a talk id used in "talk=" keys. Every circuit not listed falls
    // to "individual".
    Circuit.UNDERSTANDING -> "logic"
    Circuit.SENSING -> "abstract"
    Circuit.EGO, Circuit.DEFENSE -> "tribal"
    else -> "individual"
}

/**
 * Как [partner] закрывает каждый независимый разрыв [own]: способ закрытия,
 * ворота партнёра в узком разрыве и каналы-мосты, которые партнёр достраивает.
 */
fun reading(own: Definition, partner: Definition, joint: Definition): Reading {
    // The partner's gates are taken from all of the partner's activations, as a set.
    val partnerGates = partner.activations.map { it.gate }.toSet()
    return Reading(
        kind = Splits.kindOf(own),
        gaps = Splits.independentGaps(own).map { g ->
            val mine = g.narrowGates.intersect(partnerGates)
            // Only single-channel bridges whose missing gates all belong to the partner count. Ids
            // are normalised low-high, so a=34, b=20 becomes "20-34".
            val partnerChannels = g.bridges
                .filter { it.channels.size == 1 && it.missingGates.all(partnerGates::contains) }
                .map { it.channels.single() }
                .map { c -> "${minOf(c.a, c.b)}-${maxOf(c.a, c.b)}" }
                .distinct()
            // An unconnected joint (checked on the first center of each side) wins first as "not".
            // After that comes "gate" for narrow gaps with partner gates, then "channel" for wide
            // gaps with partner channels. Every other case is "long".
            val mode = when {
                !joint.connected(g.areaA.first(), g.areaB.first()) -> "not"
                g.kind == GapKind.NARROW && mine.isNotEmpty() -> "gate"
                g.kind == GapKind.WIDE && partnerChannels.isNotEmpty() -> "channel"
                else -> "long"
            }
            GapReading(g, mode, mine, partnerChannels)
        }
    )
}

/** Мосты разрыва: для широкого — каналы, для узкого — ворота; сначала те, что даёт партнёр. */
private fun bridgeItems(g: GapReading): List<Triple<String, String, Boolean>> =
    when (g.gap.kind) {
        // Wide gaps list single-channel bridges as normalised ids. The sort puts partner channels
        // first because false sorts before true, and the stable sort keeps the rest in their
        // order.
        GapKind.WIDE -> g.gap.bridges
            .filter { it.channels.size == 1 }
            .map { it.channels.single() }
            .distinct()
            .map { c -> "${minOf(c.a, c.b)}-${maxOf(c.a, c.b)}" }
            .sortedBy { it !in g.partnerChannels }
            .map { id ->
                val piece = Content.channel(id) ?: Content.channel(id.split('-').reversed().joinToString("-"))
                // Question keys look like "bridge channel=20-34 view=full". They must match the
                // "bridge" subject map read in PersonGaps.
                val q = "bridge channel=$id view=full"
                val l = piece?.let { "$id ${it.name}" } ?: "Канал $id"
                Triple(q, l, id in g.partnerChannels)
            }
        else -> g.gap.bridges
            .flatMap { it.missingGates }
            .distinct()
            .sortedWith(compareBy({ it !in g.partnerGates }, { it }))
            .map { gate ->
                val label = Content.gate(gate)?.title?.substringBefore(". ")
                // Narrow gaps list every missing gate once, partner gates first and then in
                // ascending order. The label keeps the gate title up to the first ". ".
                val q = "bridge gate=$gate view=full"
                val l = label?.let { "$gate · $it" } ?: "$gate-е ворота"
                Triple(q, l, gate in g.partnerGates)
            }
    }

/**
 * Builds a one-line summary with each kind name fully lowercased. For example, first SINGLE and
 * second SPLIT give "<first> — единичная · <second> — разрыв".
 */
fun definitionWho(first: Definition, second: Definition, firstName: String, secondName: String): String {
    val firstKind = KIND_NAMES.getValue(Splits.kindOf(first)).lowercase()
    val secondKind = KIND_NAMES.getValue(Splits.kindOf(second)).lowercase()
    return "$firstName — $firstKind · $secondName — $secondKind"
}

/**
 * The first token of every key this tab builds, and the subject it reads its texts from.
 */
private const val SUBJECT = "defpair"

/**
 * getValue is safe for every kind because the exhaustive when in kindId shows these five are all
 * the kinds.
 */
private val KIND_NAMES = mapOf(
    DefinitionKind.NONE      to "Без определённости",
    DefinitionKind.SINGLE    to "Единичная",
    DefinitionKind.SPLIT     to "Разрыв",
    DefinitionKind.TRIPLE    to "Тройная",
    DefinitionKind.QUADRUPLE to "Четверная",
)

/**
 * Lowercases only the first character, for names placed mid-sentence.
 */
private fun labelOf(name: String) =
    name.replaceFirstChar { ch -> ch.lowercase() }

/**
 * The ids used inside "pair=", "whole=" and "kind=" key parts.
 */
private fun kindId(k: DefinitionKind) = when (k) {
    DefinitionKind.NONE -> "none"; DefinitionKind.SINGLE -> "single"
    DefinitionKind.SPLIT -> "split"; DefinitionKind.TRIPLE -> "triple"
    DefinitionKind.QUADRUPLE -> "quadruple"
}
