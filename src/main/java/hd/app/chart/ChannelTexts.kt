/*
 * Renders the channels tab and the expandable text of each channel. ChannelsTab sorts the defined
 * channels by their two gate numbers and draws a clickable header for each one, with a ChannelText
 * body. ChannelText looks up text fragments by selector strings such as "channel.<key> part=<part>
 * view=full" and arranges them into accordion groups. Outside plain mode, a single saved group id
 * decides which group is open. channelLayers turns the chart's activations into the line, side,
 * mode/type and role values that become selectors for the personal group, and deepGroup replaces
 * that group when a ChannelDeep with story text is given.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.ChannelDef
import hd.engine.Definition
import hd.engine.HdType
import hd.engine.Side

/**
 * The only role routed into the "В теле" group in ChannelText; every other role goes to the "Зачем
 * это миру" group.
 */
private const val HEALTH = "health"

/**
 * channelLayers tests this set before GENERATING, so it decides the mode of any key it holds; a
 * key in neither set gets the mode "projected".
 */
private val MANIFESTING = setOf("35-36", "12-22", "21-45", "20-34")
private val GENERATING  = setOf(
    "10-34", "34-57", "27-50", "6-59", "2-14",
    "5-15", "29-46", "42-53", "3-60", "9-52"
)
/**
 * A linked map keeps insertion order, so the roles list from channelLayers follows this order. A
 * key may sit under several roles: "1-8" yields ["creative", "leadership"]. Every role here needs
 * an entry in ROLE_TITLES, because roleChannelPart reads it with getValue, which throws on a
 * missing key.
 */
private val ROLES = linkedMapOf(
    "creative"    to setOf("10-57", "1-8", "25-51", "35-36", "16-48", "26-44", "6-59"),
    "format"      to setOf("9-52", "42-53", "3-60"),
    "tantric"     to setOf("5-15", "29-46", "2-14"),
    "leadership"  to setOf("1-8", "7-31", "13-33", "10-20"),
    "mind"        to setOf("47-64", "4-63", "24-61"),
    "roles"       to setOf("6-59", "27-50"),
    "opposition"  to setOf("20-34", "23-43", "37-40"),
    "integration" to setOf("10-20", "20-34", "34-57", "10-57"),
    "health"      to setOf("16-48", "20-57", "26-44"),
)

/** Роли канала — каждая на двух заголовках. */
private val ROLE_TITLES = mapOf(
    "creative"    to ("То, что должно дойти до людей" to "Творческий канал контура"),
    "format"      to ("Ритм для всей карты" to "Канал формата"),
    "tantric"     to ("Куда уходит ваша сила" to "Тантрический канал"),
    "leadership"  to ("Когда за вами идут" to "Канал лидерства"),
    "mind"        to ("Ум, который заражает вопросами" to "Канал ума"),
    "roles"       to ("Роль старше ума" to "Ролевой канал"),
    "opposition"  to ("Почему таких людей много" to "Канал оппозиции"),
    "integration" to ("Сила, занятая вами" to "Канал интеграции"),
    "health"      to ("Как он бережёт здоровье" to "Канал здоровья"),
)

/** Подписи к стороне, с которой замкнут канал. */
private val SIDE_TITLES = mapOf(
    "design" to "Канал помимо ума",
    "personality" to "Канал на стороне ума",
    "mixed" to "Канал из обеих сторон",
)

const val CHANNELS_TAB = "Каналы и ворота"

/** Вкладка «Каналы и ворота»: определённые каналы по порядку ворот, каждый раскрывается в свой текст. */
@Composable
fun ChannelsTab(
    definition: Definition,
    openKey: String? = null,
    initiallySection: String? = null,
    lastDivider: Boolean = true,
    type: HdType? = null,
) {
    // Gates compare as numbers, first gate then second, so 6-59 comes before 10-20, and 10-20
    // before 10-34.
    val chans = definition.definedChannels.sortedWith(compareBy({ it.a }, { it.b }))
    // Holds which channel section is open, seeded from openKey and saved across recreation; it is
    // shared by every sectionHead call in the loop.
    val open = rememberSaveable { mutableStateOf<String?>(openKey) }
    // A provided table of contents switches on plain group heads, the tocClip modifier in place of
    // animation clipping, and auto-opening of openKey.
    val inToc = LocalToc.current != null
    val tx = rememberSubject("channel.about")

    Column(Modifier.fillMaxWidth()) {
        // The intro fragment appears only when at least one channel is listed, and only if its
        // text exists.
        if (chans.isEmpty()) {
            Text(
                "Каналов нет", color = Palette.textMuted, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        } else {
            tx["channel.about part=intro view=full"]?.let {
                Column(Modifier.padding(bottom = 10.dp)) { Markup(it) }
            }
        }
        chans.forEachIndexed { i, ch ->
            val chText = Content.channel(ch.key)
            // Without a Content entry the title is the bare key, e.g. "10-20"; otherwise the key
            // is followed by the channel's name.
            val title = chText?.let { "${ch.key} ${it.name}" } ?: ch.key
            val sh = sectionHead(ch.key, title, open)
            val isOpen = sh.open
            // Переход из оглавления раскрывает выбранный канал сам:
            if (inToc && openKey == ch.key) {
                // Keyed on the section id, so it runs when that section enters composition, and it
                // only toggles a closed section so an already open one stays open.
                LaunchedEffect(sh.id) {
                    if (!sh.open) sh.toggle()
                }
            }
            Row(
                sh.anchor.fillMaxWidth().clickable(onClick = sh.toggle).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    TocTitle(
                        title, sh.shape, expanded = isOpen, style = 13.sp,
                        fontWeight = if (isOpen) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    // An empty design string is treated like a missing one, so no blank line is
                    // drawn.
                    val design = chText?.design?.takeIf { it.isNotEmpty() }
                    if (design != null) {
                        Text(design, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
                Arrow(isOpen)
            }
            AnimatedVisibility(
                visible = isOpen,
                enter = expandVertically(tween(200), clip = !inToc),
                exit = shrinkVertically(tween(160), clip = !inToc),
                modifier = if (inToc) Modifier.tocClip() else Modifier,
            ) {
                TocBody(sh) {
                    // Layers are recomputed from the definition on each composition; a null type
                    // leaves the kind part out.
                    ChannelText(ch.key, initiallySection, layers = channelLayers(ch, definition, type), plain = inToc)
                }
            }
            // With lastDivider false, the divider is dropped only after the last channel.
            if (lastDivider || i < chans.lastIndex) HorizontalDivider(color = Palette.outline)
        }
    }
}

/**
 * Up arrow when open, down when closed; it has no content description.
 */
@Composable
private fun Arrow(open: Boolean) {
    Icon(
        if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        null,
        modifier = Modifier.size(20.dp),
        tint = Palette.textMuted,
    )
}

/** Раскрытый канал: вводный текст и группы-аккордеоны с частями текста. */
@Composable
fun ChannelText(
    key: String,
    initiallySection: String?,
    modifier: Modifier = Modifier,
    layers: ChannelLayers? = null,
    plain: Boolean = false,
    deep: ChannelDeep? = null,
) {
    val tx = rememberSubject("channel.$key")
    // Keyed by the channel key, so switching channels resets the open group to initiallySection,
    // which is a group id such as "people".
    val open = rememberSaveable(key) {
        mutableStateOf<String?>(initiallySection)
    }
    // A null intro replaces the whole body with the placeholder text, so no groups are shown even
    // if they have text.
    val intro = part(tx, key, "intro")
    // «Как это у вас» ждёт свой текст:
    val views = if (layers?.kind != null) rememberSubject("channel.kind") else emptyMap()
    val sides = if (layers != null) rememberSubject("channel.side") else emptyMap()
    val rolesT = if (layers?.roles?.isNotEmpty() == true) rememberSubject("channel.role") else emptyMap()
    // The fix subject is loaded only when some tail selector starts with "channel.fix ".
    val fx = if (deep?.tails?.values?.any { v -> v.any { it.startsWith("channel.fix ") } } == true)
        rememberSubject("channel.fix") else emptyMap()
    // Every deep selector is resolved once after de-duplication, with " view=full" appended.
    // Selectors starting with "channel.fix " come from fx and the rest from tx, e.g. "channel.fix
    // x" reads fx["channel.fix x view=full"].
    val deepT = if (deep != null) {
        val refs = listOf(deep.story) + deep.more + deep.tails.values.flatten() +
            deep.mind + deep.body + deep.conditions
        refs.distinct().associateWith { sel ->
            (if (sel.startsWith("channel.fix ")) fx else tx)["$sel view=full"]
        }
    } else emptyMap()
    // A missing story text makes the groups fall back to the layers version of "Как это у вас".
    val storyTxt = deep?.let { deepT[it.story] }

    // Group order is fixed: mine (if any), people, truth, body, world, famous.
    val groups = buildList {
        if (deep != null && storyTxt != null) add(deepGroup(key, deep, storyTxt, deepT))
        else if (layers != null) add(
            ChannelGroup("mine", "Как это у вас", buildList {
                // E.g. lines "both-lower" reads "channel.10-20 lines=both-lower view=full" for key
                // 10-20.
                layers.lines?.let { l ->
                    add(ChannelPart("Куда он направлен", "Линии канала", tx["channel.$key lines=$l view=full"]))
                }
                layers.kind?.let { (k, t) ->
                    add(ChannelPart("Как он включается", kindTitle(k, t), views["channel.kind kind=$k type=$t view=full"]))
                }
                // getValue throws for a side outside SIDE_TITLES; channelLayers only produces
                // design, personality or mixed.
                add(ChannelPart("Замечаете ли вы его сами", SIDE_TITLES.getValue(layers.side), sides["channel.side side=${layers.side} view=full"]))
            }),
        )
        add(
            ChannelGroup("people", "С людьми", listOf(
                ChannelPart("Как работает с другими", "", part(tx, key, "others")),
                ChannelPart("В коллективе", "", part(tx, key, "team")),
                ChannelPart("В отношениях", "", part(tx, key, "love")),
            )),
        )
        add(ChannelGroup("truth", "Истинное и ложное", listOf(ChannelPart(null, "", part(tx, key, "truth")))))
        // Роль «health» идёт в «В теле», остальные роли — в «Зачем это миру».
        val roles = layers?.roles ?: emptyList()
        // For 16-48 the roles are ["creative", "health"]: the health part lands here and the
        // creative part lands in the world group.
        add(ChannelGroup("body", "В теле", listOf(ChannelPart(null, "", part(tx, key, "body")))
            + roles.filter { it == HEALTH }.map { role -> roleChannelPart(rolesT, role) }))
        add(ChannelGroup("world", "Зачем это миру",
            listOf(ChannelPart(null, "", part(tx, key, "world")))
                + roles.filter { it != HEALTH }.map { role -> roleChannelPart(rolesT, role) },
        ))
        add(ChannelGroup("famous", "На примере известного человека", listOf(ChannelPart(null, "", part(tx, key, "famous")))))
    }
    Column(modifier) {
        if (intro == null) Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        else {
            Column(Modifier.padding(bottom = 8.dp)) { Markup(intro) }
            // When unlocked, groups whose parts all lack text are hidden; otherwise every group is
            // listed, even empty ones.
            val isAccount = Account.unlocked
            groups.filter { !isAccount || it.parts.any { p -> p.text != null } }.forEach { group ->
                val head = if (plain) tocHead(group.id, group.title) else {
                    val selected = open.value == group.id
                    // Remembered per selection state, so the lambda is rebuilt when the selection
                    // flips and always toggles against the current value.
                    val toggle: () -> Unit = remember(open, selected, group.id) {
                        { open.value = if (selected) null else group.id }
                    }
                    TocHead(group.id, false, selected, toggle, Modifier, null)
                }
                val isOpen = head.open
                HorizontalDivider(color = Palette.outline)
                Row(
                    head.anchor.fillMaxWidth().clickable(onClick = head.toggle).padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TocTitle(group.title, head.shape, isOpen, 14.sp, if (isOpen) FontWeight.SemiBold else FontWeight.Normal, Modifier.weight(1f))
                    Arrow(isOpen)
                }
                AnimatedVisibility(
                    visible = isOpen,
                    enter = expandVertically(tween(200)),
                    exit = shrinkVertically(tween(160)),
                ) {
                    Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
                        TocBody(head) {
                            // Parts with null text are skipped, and dividers go only between the
                            // parts that are shown. The MorePairs part has empty text, so it
                            // passes the filter and its content lambda draws the button.
                            group.parts.filter { it.text != null }.forEachIndexed { i, part ->
                                if (i > 0) HorizontalDivider(color = Palette.outline)
                                part.text?.let { Markup(it) }
                                part.content?.invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Текст части канала или null, если его нет. */
private fun part(tx: Map<String, String?>, channel: String, part: String): String? {
    // E.g. channel "10-20" and part "team" read "channel.10-20 part=team view=full".
    return tx["channel.$channel part=$part view=full"]
}

private fun roleChannelPart(tx: Map<String, String?>, role: String): ChannelPart {
    // The role's two titles fill the first two ChannelPart fields; the text comes from the
    // channel.role subject.
    val (left, right) = ROLE_TITLES.getValue(role)
    return ChannelPart(left, right, tx["channel.role role=$role view=full"])
}

/** Хвосты пары — тексты по ключам из deep.tails. */
private fun deepGroupTails(deep: ChannelDeep, txt: Map<String, String?>, sel: String): List<String> =
    deep.tails[sel].orEmpty().mapNotNull { txt[it] }

/**
 * «Как это у вас» из разбора: история с хвостами, остальные пары под кнопкой,
 * затем «что вы о себе знаете», «чего вы про себя не видите» и условия.
 */
private fun deepGroup(
    ch: String, deep: ChannelDeep, story: String,
    txt: Map<String, String?>,
): ChannelGroup {
    // Extra pairs whose own text is missing are dropped; each kept pair carries its own tails.
    val more = deep.more.mapNotNull { sel ->
        txt[sel]?.let { deepStory(it, deepGroupTails(deep, txt, sel)) }
    }
    val parts = buildList {
        add(ChannelPart(null, "", deepStory(story, deepGroupTails(deep, txt, deep.story))))
        // Остальные пары — под сворачиваемой кнопкой:
        if (more.isNotEmpty()) add(ChannelPart(null, "", "") { MorePairs(ch, more) })
        val mind = deep.mind.mapNotNull { txt[it] }
        // Several texts are joined with a blank line between them into one part.
        if (mind.isNotEmpty()) add(ChannelPart("Что вы о себе знаете", "", mind.joinToString("\n\n")))
        val body = deep.body.mapNotNull { txt[it] }
        if (body.isNotEmpty()) add(ChannelPart("Чего вы про себя не видите", "", body.joinToString("\n\n")))
        // Each condition with text becomes its own untitled part.
        deep.conditions.mapNotNull { txt[it] }.forEach { add(ChannelPart(null, "", it)) }
    }
    // Uses the same id "mine" as the layers group, so initiallySection "mine" opens either
    // version.
    return ChannelGroup("mine", "Как это у вас", parts)
}

@Composable
private fun MorePairs(channel: String, pairs: List<String>) {
    // Свёрнуто по умолчанию.
    val expanded = rememberSaveable(channel) {
        // Keyed by channel, so every channel starts with its extra pairs collapsed.
        mutableStateOf(false)
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The singular heading is used only for exactly one pair.
            val title = if (pairs.size == 1)
                "Ещё одна пара в этом канале у вас" else "Ещё пары в этом канале у вас"
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = Palette.text, modifier = Modifier.weight(1f))
            Arrow(expanded.value)
        }
        AnimatedVisibility(
            visible = expanded.value,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                pairs.forEachIndexed { i, text ->
                    if (i > 0) HorizontalDivider(color = Palette.outline)
                    Markup(text)
                }
            }
        }
    }
}

/**
 * Derives the inputs for the selectors of the "Как это у вас" group from the definition's
 * activations, the chart type and the fixed key sets above.
 */
fun channelLayers(ch: ChannelDef, definition: Definition, type: HdType?): ChannelLayers {
    val acts = definition.activations
    fun isLower(g: Int) = acts.filter { it.gate == g }.all { it.line <= 3 }
    // True only when each of the two gates has at least one activation on the given side.
    fun closedBy(side: Side) = listOf(ch.a, ch.b).all { g ->
        acts.any { it.gate == g && it.side == side }
    }
    val lines = when {
        isLower(ch.a) && isLower(ch.b) -> "both-lower"
        !isLower(ch.a) && !isLower(ch.b) -> "both-upper"
        isLower(ch.a) -> "lower-${ch.a}"
        else -> "lower-${ch.b}"
    }
    val personality = closedBy(Side.PERSONALITY)
    val design = closedBy(Side.DESIGN)
    // Both sides closing, or neither, gives "mixed".
    val side = when {
        personality && !design -> "personality"
        design && !personality -> "design"
        else -> "mixed"
    }
    // Reflector or unknown type yields null, which drops the kind pair and the "Как он включается"
    // part.
    val kind = when (type) {
        HdType.MANIFESTOR -> "manifestor"
        HdType.GENERATOR -> "generator"
        HdType.MANIFESTING_GENERATOR -> "mg"
        HdType.PROJECTOR -> "projector"
        HdType.REFLECTOR, null -> null
    }
    val mode = when (ch.key) {
        in MANIFESTING -> "manifesting"
        in GENERATING -> "generating"
        else -> "projected"
    }
    // Role names follow ROLES order, e.g. "20-34" gives ["opposition", "integration"].
    val roles = ROLES.filter { ch.key in it.value }.keys.toList()
    // The kind is a (mode, type) pair, e.g. ("generating", "generator") for 34-57 in a generator
    // chart.
    return ChannelLayers(lines, kind?.let { mode to it }, side, roles)
}

/** Подпись «как включается»: вид канала и тип, у которого он. */
private fun kindTitle(kind: String, type: String): String {
    // Any mode other than manifesting or generating gets the projected label; any unmatched type
    // falls back to the projector wording.
    val k = when (kind) {
        "manifesting" -> "Манифестирующий"
        "generating" -> "Генерирующий"
        else -> "Проецируемый"
    }
    val t = when (type) {
        "manifestor" -> "манифестора"
        "generator" -> "генератора"
        "mg" -> "манифестирующего генератора"
        else -> "проектора"
    }
    // E.g. ("generating", "mg") gives "Генерирующий канал у манифестирующего генератора".
    return "$k канал у $t"
}
