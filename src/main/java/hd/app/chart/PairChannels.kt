/*
 * Renders the pair channels tab. Two Definitions are combined into a Composite, whose channels are
 * split into compromise, electromagnetic, dominance and companionship groups, and each non-empty
 * group becomes a fold of per-channel rows. All prose comes from one dictionary subject. Helper
 * functions reduce each channel to tag strings (line relation, personality/design awareness, full
 * coverage), and the tab-level lookup turns a tag set into a key, so a missing entry just yields
 * no text. Kinds with no channels are gathered into a closing fold, and HeadFold is a reusable
 * collapsible heading.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.ChannelConnection
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.PairAware
import hd.engine.Side
import hd.engine.Who

import kotlin.math.abs

private val KIND_WORD = mapOf(
    ConnectionKind.ELECTROMAGNETIC to "электромагнит",
    ConnectionKind.COMPROMISE to "компромисс",
    ConnectionKind.DOMINANCE to "доминирование",
    ConnectionKind.COMPANIONSHIP to "компаньонство",
)

/**
 * Unlocked accounts get the definition fold, the channel sections and the circuits fold, in that
 * order; others see only the subscriber notice.
 */
@Composable
fun PairChannelsTab(
    first: Definition,
    second: Definition,
    firstName: String,
    secondName: String,
    index: Int = 0,
) {
    // Rebuilt only when either definition changes, so recompositions reuse the same channel lists.
    val composite = remember(first, second) { Composite(first, second) }
    // Example: text("sum=dominance", "state=none") looks up "chanpair context=pair state=none
    // sum=dominance view=full". Sorting means tag order at call sites does not matter.
    val dict = rememberSubject(SUBJECT)
    // Lookup key: subject, then the sorted tags plus the pair context, then the view.
    fun text(vararg tags: String): String? =
        dict[(listOf(SUBJECT) + (tags.toList() + "context=pair").sorted() + "view=full").joinToString(" ")]

    TocAlwaysShown()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!Account.unlocked) {
            ForSubscribers("Каналы пары")
        } else {
            PairFold(
                "Как вы соединены",
                "definition-head",
                true,
                definitionWho(first, second, firstName, secondName),
                true,
                index,
            ) {
                PairDefinitionTab(first, second, firstName, secondName)
            }
            // A reference to the vararg function has the type (Array<out String>) -> String?, and
            // callees wrap it back into vararg helpers.
            PairChannelsBody(composite, firstName, secondName, ::text)
            PairFold("Контуры", "ch-circuits", true) {
                PairCircuits(composite, firstName, secondName, ::text)
            }
        }
    }
}

/**
 * Computes one summary text per kind and renders a Section for each non-empty kind. It then lists
 * the summaries of the empty kinds.
 */
@Composable
private fun PairChannelsBody(
    composite: Composite,
    firstName: String,
    secondName: String,
    lookup: (Array<out String>) -> String?,
) {
    fun text(vararg tags: String): String? = lookup(tags)
    fun name(who: Who): String = if (who == Who.FIRST) firstName else secondName

    // getValue throws when byKind lacks a kind, so Composite must supply an entry, possibly empty,
    // for all four kinds.
    val channels = composite.byKind
    val compromise = channels.getValue(ConnectionKind.COMPROMISE)
    val electromagnetic = channels.getValue(ConnectionKind.ELECTROMAGNETIC)
    val dominance = channels.getValue(ConnectionKind.DOMINANCE)
    val companionship = channels.getValue(ConnectionKind.COMPANIONSHIP)
    // A compromise with a null owner falls under a null key and is counted for neither person.
    val counts = compromise.groupingBy { it.owner }.eachCount()
    val firstOwned = counts[Who.FIRST] ?: 0
    val secondOwned = counts[Who.SECOND] ?: 0

    val stateOf = mapOf<ConnectionKind, String?>(
        ConnectionKind.COMPROMISE to
            text(
                "sum=compromise",
                "state=" + when {
                    compromise.isEmpty() -> "none"
                    firstOwned == 0 || secondOwned == 0 -> "oneway"
                    // A compromise is also one-way when one person owns at least twice as many: 4
                    // against 2 is oneway, while 3 against 2 is mutual.
                    firstOwned >= secondOwned * 2 || secondOwned >= firstOwned * 2 -> "oneway"
                    else -> "mutual"
                },
            ),
        ConnectionKind.ELECTROMAGNETIC to
            text(
                "sum=electromagnetic",
                "state=" + when {
                    electromagnetic.isEmpty() -> "none"
                    // With MANY_EM at 5, four electromagnets are "few" and five are "many".
                    electromagnetic.size >= MANY_EM -> "many"
                    else -> "few"
                },
            ),
        ConnectionKind.DOMINANCE to
            text(
                "sum=dominance",
                "state=" + when (dominance.mapNotNull { it.owner }.toSet().size) {
                    0 -> "none"
                    1 -> "oneway"
                    else -> "both"
                },
            ),
        ConnectionKind.COMPANIONSHIP to
            text(
                "sum=companionship",
                "state=" + if (companionship.isEmpty()) "none" else "some",
            ),
    )

    // The lead paragraph exists for electromagnets only. Each channel is classed by emAware, and
    // the classes are tallied.
    val awareLead = if (electromagnetic.isEmpty()) {
        null
    } else {
        val aware = electromagnetic.groupingBy { emAware(it, composite) }.eachCount()
        text(
            "sum=aware",
            "state=" + awareState(
                head = aware["both"] ?: 0,
                body = aware["none"] ?: 0,
                cross = electromagnetic.size - (aware["both"] ?: 0) - (aware["none"] ?: 0),
            ),
        )
    }

    val groups = listOf(
        Triple(ConnectionKind.COMPROMISE, "Компромиссы", compromise),
        Triple(ConnectionKind.ELECTROMAGNETIC, "Электромагниты", electromagnetic),
        Triple(ConnectionKind.DOMINANCE, "Доминирование", dominance),
        Triple(ConnectionKind.COMPANIONSHIP, "Компаньонство", companionship),
    )
    // Sections follow the fixed order of groups. Only the electromagnet section also gets
    // awareLead, and listOfNotNull drops a missing summary or lead.
    for ((kind, title, kindChannels) in groups.filter { it.third.isNotEmpty() }) {
        Section(
            title,
            kind,
            kindChannels,
            listOfNotNull(
                stateOf[kind],
                awareLead.takeIf { kind == ConnectionKind.ELECTROMAGNETIC },
            ),
            composite,
            ::name,
            lookup,
        )
    }

    // An empty kind contributes only its stateOf text. The fold is still drawn when none of those
    // texts exist in the dictionary.
    val dropped = groups.filter { it.third.isEmpty() }
    if (dropped.isNotEmpty()) {
        PairFold("Чего между вами нет", "ch-missing", true) {
            dropped.forEach { (kind, _, _) -> stateOf[kind]?.let { Markup(it) } }
        }
    }
}

/**
 * Collapsible heading with a divider below. Outside a table of contents, the open flag lives in
 * rememberSaveable keyed by key, so it is restored on recreation and starts over when key changes.
 */
@Composable
fun HeadFold(
    title: String,
    key: String,
    initially: Boolean,
    bottom: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    // When a table of contents is provided, state and anchor come from it, and the local flag
    // below is never created.
    if (LocalToc.current != null) {
        TocHeadFold(title, key, initially, bottom, content)
        return
    }
    var open by rememberSaveable(key) { mutableStateOf(initially) }
    Column(Modifier.fillMaxWidth()) {
        Chevroned(title, open, { open = !open }, Modifier.foldStart(key, initially), 17, true)
        // Opening animates over 200 ms and closing over 160 ms.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(animationSpec = tween(200)),
            exit = shrinkVertically(animationSpec = tween(160)),
        ) {
            Column(Modifier.padding(bottom = bottom)) {
                content()
            }
        }
        HorizontalDivider(color = Palette.outline)
    }
}

/**
 * The open state belongs to the head returned by tocHead rather than to this composable. That lets
 * the table of contents open or close the section too.
 */
@Composable
private fun TocHeadFold(
    title: String,
    key: String,
    initially: Boolean,
    bottom: Dp,
    content: @Composable () -> Unit,
) {
    val head = tocHead(key, title)

    // Runs once per head id and can only open the head. A head the user has closed is not reopened
    // by recomposition, and initially=false never closes one.
    LaunchedEffect(head.id) {
        if (initially && !head.open) head.toggle()
    }
    Column(Modifier.fillMaxWidth()) {
        Chevroned(title, head.open, head.toggle, head.anchor, 17, true, shape = head.shape)
        // Clipping is switched off in both animations and applied through tocClip on the container
        // instead.
        AnimatedVisibility(
            visible = head.open,
            modifier = Modifier.tocClip(),
            enter = expandVertically(animationSpec = tween(200), clip = false),
            exit = shrinkVertically(animationSpec = tween(160), clip = false),
        ) {
            Column(Modifier.padding(bottom = bottom)) {
                TocBody(head, content)
            }
        }
        HorizontalDivider(color = Palette.outline)
    }
}

/**
 * Draws one fold per kind: lead texts first, then a sub-fold per channel, then any texts that
 * several channels share.
 */
@Composable
private fun Section(
    title: String,
    kind: ConnectionKind,
    channels: List<ChannelConnection>,
    lead: List<String>,
    composite: Composite,
    name: (Who) -> String,
    text: (Array<out String>) -> String?,
) {
    fun t(vararg tags: String): String? = text(tags)

    val kindId = kindId(kind)
    // A line text exists only when linesOf yields a class and the dictionary has the matching
    // "lines=" entry for this kind.
    val lines = channels.associateWith { connection ->
        linesOf(connection, composite)?.let { t("lines=$it", "kind=$kindId") }
    }
    val aware = channels.associateWith { channel -> awareBodies(channel, composite, text) }
    // Texts that more than one channel of this kind would repeat are shown once, below the list.
    val sharedKeys = channels
        .flatMap { channel -> (listOfNotNull(lines[channel]) + aware.getValue(channel)).distinct() }
        .groupingBy { it }
        .eachCount()
        .filter { it.value > 1 }
        .keys

    // Texts are made distinct within each channel before counting. A text repeated inside one
    // channel is therefore not shared; it takes two channels with the same text. The title carries
    // the channel count, e.g. "Компромиссы (3)".
    PairFold("$title (${channels.size})", "ch-kind-$kindId", true) {
        lead.forEach { Markup(it) }
        Column(Modifier.fillMaxWidth()) {
            channels.forEachIndexed { index, channel ->
                val code = code(channel)
                val channelName = Content.channel(channel.channel.key)?.name
                val mine = channel.owner
                // The row suffix depends on the kind. Compromise names the owner and lists the
                // other person's gates, dominance names the owner, electromagnet lists both
                // people's gates, and companionship has none. Compromise and dominance require a
                // non-null owner.
                val body = when (kind) {
                    ConnectionKind.COMPROMISE -> {
                        val there = if (mine == Who.FIRST) Who.SECOND else Who.FIRST
                        "${name(mine!!)} — весь канал, ${name(there)} — ${channel.gatesOf(there).joinToString(", ")}-е"
                    }
                    ConnectionKind.DOMINANCE -> "${name(mine!!)} — весь канал"
                    ConnectionKind.ELECTROMAGNETIC ->
                        "${name(Who.FIRST)} — ${channel.firstGates.joinToString(", ")}-е, ${name(Who.SECOND)} — ${channel.secondGates.joinToString(", ")}-е"
                    ConnectionKind.COMPANIONSHIP -> null
                }
                PairFold(
                    code + (channelName?.let { " $it" } ?: ""),
                    "ch-$kindId-$code",
                    suffix = body,
                    divider = index != channels.lastIndex || sharedKeys.isNotEmpty(),
                ) {
                    lines[channel]?.takeIf { it !in sharedKeys }?.let { Markup(it) }
                    AwareBlock(aware.getValue(channel).filterNot { it in sharedKeys })
                }
            }
        }
        // Each shared text is preceded by a muted list of the channels that carry it, named as in
        // their fold titles.
        sharedKeys.forEach { same ->
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = channels.filter { lines[it] == same || same in aware.getValue(it) }.joinToString(", ") { c ->
                        code(c) + (Content.channel(c.channel.key)?.name?.let { " $it" } ?: "")
                    },
                    color = Palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                Markup(same)
            }
        }
    }
}

fun linesOf(c: ChannelConnection, composite: Composite): String? {
    // Line of the activation on the gate that belongs to the earliest planet.
    fun line(who: Who, gate: Int): Int? =
        (if (who == Who.FIRST) composite.first else composite.second).activations
            .filter { it.gate == gate }
            .minByOrNull { it.planet.ordinal }
            ?.line

    // Electromagnets compare each person's first gate. Compromises compare the non-owner's first
    // gate with the owner's line on the channel's opposite gate.
    val (first, second) = when (c.kind) {
        ConnectionKind.ELECTROMAGNETIC ->
            line(Who.FIRST, c.firstGates.first()) to
                line(Who.SECOND, c.secondGates.first())
        ConnectionKind.COMPROMISE -> {
            val owner = c.owner ?: return null
            val there = if (owner == Who.FIRST) Who.SECOND else Who.FIRST
            val otherGate = c.gatesOf(there).first()
            // Example: for channel 10-34 with the non-owner on 34, their line on 34 is compared
            // with the owner's line on 10.
            line(there, otherGate) to line(owner, if (c.channel.a == otherGate) c.channel.b else c.channel.a)
        }
        else -> return null
    }
    if (first == null || second == null) return null
    val near = abs(first - second)
    return when {
        first == second -> "resonance"
        near == 3 -> "harmony"
        else -> "dissonance"
    }
}

/**
 * Builds the awareness texts for one channel row. Each t call returns null when the dictionary
 * lacks the key, and those nulls are dropped at the end.
 */
private fun awareBodies(
    channel: ChannelConnection,
    composite: Composite,
    text: (Array<out String>) -> String?,
): List<String> {
    fun t(vararg tags: String): String? = text(tags)

    val kind = kindId(channel.kind)
    val bodies = when (channel.kind) {
        ConnectionKind.ELECTROMAGNETIC -> listOf(t("kind=$kind", "channel=${code(channel)}", "aware=${emAware(channel, composite)}"))
        ConnectionKind.COMPROMISE -> {
            val owner = channel.owner!!
            val there = if (owner == Who.FIRST) Who.SECOND else Who.FIRST
            val overTheirs = sidesOf(composite, there, channel.gatesOf(there).first())
            // In a compromise, the yield class depends on the sides behind the non-owner's gate;
            // the owner's own class is looked up next.
            val yields = when {
                overTheirs.size == 2 -> "both"
                Side.PERSONALITY in overTheirs -> "personality"
                else -> "design"
            }
            listOf(
                t("kind=$kind", "yield=$yields"),
                t("kind=$kind", "own=${ownAware(channel, composite, owner)}"),
            )
        }
        ConnectionKind.DOMINANCE -> listOf(t("kind=$kind", "own=${ownAware(channel, composite, channel.owner!!)}"))
        ConnectionKind.COMPANIONSHIP -> {
            // Equal pure classes pass through unchanged, and personality against design gives
            // "cross". Every other mix, including "mixed" on both sides, gives "mixed".
            val a = listOf(Who.FIRST, Who.SECOND).map { ownAware(channel, composite, it) }
            val aware = when {
                a[0] == a[1] && a[0] != "mixed" -> a[0]
                setOf(a[0], a[1]) == setOf("personality", "design") -> "cross"
                else -> "mixed"
            }
            listOf(t("kind=$kind", "aware=$aware"))
        }
    }
    // The full-coverage tag, if any, is looked up as a single tag and appended after the kind
    // texts.
    return (bodies + fullOf(channel, composite)?.let { t(it) }).filterNotNull()
}

/**
 * Draws nothing for an empty list, so a row whose texts were all moved to the shared area gets no
 * heading.
 */
@Composable
private fun AwareBlock(bodies: List<String>) {
    if (bodies.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Личность и дизайн",
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
        bodies.forEach { Markup(it) }
    }
}

fun pairAwareCounts(composite: Composite): Triple<Int, Int, Int> = PairAware.counts(composite)

/**
 * Applies only to electromagnets where at least one person's gates carry two sides. The tag names
 * the sides of the first person with fewer than two, or "full=both" when nobody has fewer.
 */
private fun fullOf(c: ChannelConnection, composite: Composite): String? {
    val sides = listOf(Who.FIRST, Who.SECOND)
        .filter { c.gatesOf(it).isNotEmpty() }
        .map { who -> c.gatesOf(who).flatMap { sidesOf(composite, who, it) }.toSet() }
    if (c.kind == ConnectionKind.ELECTROMAGNETIC && sides.any { it.size == 2 }) {
        val mine = sides.firstOrNull { it.size < 2 }
        return when {
            mine == null -> "full=both"
            Side.PERSONALITY in mine -> "full=personality"
            else -> "full=design"
        }
    }
    return null
}

private fun sidesOf(composite: Composite, who: Who, gate: Int): Set<Side> =
    PairAware.sidesOf(composite, who, gate)

private fun emAware(c: ChannelConnection, composite: Composite): String =
    PairAware.em(c, composite)

/**
 * Counts how many of the channel's two gates carry a personality side for this person: 2 gives
 * "personality", 0 gives "design" and 1 gives "mixed". A gate with no sides at all counts toward
 * design.
 */
private fun ownAware(c: ChannelConnection, composite: Composite, who: Who): String {
    val sides = listOf(c.channel.a, c.channel.b).count { g ->
        Side.PERSONALITY in sidesOf(composite, who, g)
    }
    return when (sides) { 2 -> "personality"; 0 -> "design"; else -> "mixed" }
}

/**
 * Picks the largest tally. All zeros give "none" and a tie for first gives "mixed". For example,
 * 3, 1, 1 gives "personality" and 2, 2, 0 gives "mixed".
 */
private fun awareState(head: Int, body: Int, cross: Int): String {
    val top = maxOf(head, body, cross)
    return when {
        top == 0 -> "none"
        listOf(head, body, cross).count { it == top } > 1 -> "mixed"
        head == top -> "personality"
        body == top -> "design"
        else -> "cross"
    }
}

/**
 * Puts the gate numbers in ascending order whatever a and b hold: a=34 and b=10 give "10-34". The
 * result is used in titles, fold keys and channel tags.
 */
private fun code(c: ChannelConnection): String =
    "${minOf(c.channel.a, c.channel.b)}-${maxOf(c.channel.a, c.channel.b)}"

/**
 * Gives the ids used in dictionary tags and in fold keys such as "ch-kind-dominance".
 */
private fun kindId(k: ConnectionKind): String = when (k) {
    ConnectionKind.COMPROMISE -> "compromise"
    ConnectionKind.ELECTROMAGNETIC -> "electromagnetic"
    ConnectionKind.DOMINANCE -> "dominance"
    ConnectionKind.COMPANIONSHIP -> "companionship"
}

/**
 * Electromagnet count at which the summary switches from "few" to "many".
 */
private const val MANY_EM = 5

/**
 * Dictionary subject, also the first word of every lookup key.
 */
private const val SUBJECT = "chanpair"
