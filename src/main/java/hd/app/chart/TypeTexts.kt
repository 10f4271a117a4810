/*
 * Builds the Strategy tab of a chart screen as a column of collapsible sections covering the
 * type's essence, strategy, authority, gift, not-self signs and life areas. Each section is filled
 * with texts fetched through rememberSubject maps, keyed by strings such as "<subject> part=<part>
 * view=full". Most parts check Account.unlocked and a non-null text, and show a ForSubscribers
 * card when either check fails. The authority section stacks a common text, an authority article
 * and a layer. AuthorityLayer builds that layer from the chart's definition: the channels touching
 * the authority center, its hanging gates, its throat and sacral connections, and the activation
 * sides. yesParts, yesPhrase and mgThroat work out which generator channels, gates and motor links
 * get their own texts.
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
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.CircuitGroup
import hd.engine.Definition
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Side

// Constant text and lookup tables for chart types: authority names, motors, wave and stream
// identifiers, layers, and gates.
private const val HOW_TO_DECIDE = "Как вам решать"

/* ---------- сводка ---------- */

private val AUTHORITY_NAMES = mapOf(
    Authority.EMOTIONAL to "эмоциональный",
    Authority.SPLENIC to "селезёночный",
    Authority.SACRAL to "сакральный",
    Authority.EGO to "эго, сила воли",
    Authority.SELF to "самопроецируемый",
)

/** Центры-моторы (heart→SP→root). */
private val MOTORS = listOf(Center.HEART, Center.SOLAR_PLEXUS, Center.ROOT)

/* ---------- слои ---------- */

/**
 * Wave ids for the emotional layer, which pairs them with combo "waves". The keys must stay
 * the same as in STREAM_IDS so both layers resolve every circuit group; a group missing here gives
 * null on lookup.
 */
private val WAVE_IDS = mapOf(
    CircuitGroup.TRIBAL to "tribal",
    CircuitGroup.INDIVIDUAL to "individual",
    CircuitGroup.COLLECTIVE to "collective",
)
/**
 * Stream ids for the splenic layer, which pairs them with combo "streams". Keep the same
 * three keys as WAVE_IDS.
 */
private val STREAM_IDS = mapOf(
    CircuitGroup.TRIBAL to "instinct",
    CircuitGroup.INDIVIDUAL to "intuition",
    CircuitGroup.COLLECTIVE to "judgement",
)

/**
 * Keyed by authority, including MENTAL, which AUTHORITY_NAMES lacks, so a lookup there by the same
 * key returns null. The first four arguments are positional: id, main, voice, side.
 * EGO and SELF have no voice and use channels in place of groupIds. Each open list
 * leaves out its own authority's center; for example, the emotional order omits SOLAR_PLEXUS and
 * the splenic one omits SPLEEN.
 */
private val LAYERS = mapOf(
    Authority.EMOTIONAL to LayerNames(
        "emotional", "Ваша волна", "Как волна выходит наружу", "Знаете ли вы свою волну",
        hanging = true,
        groupIds = WAVE_IDS, combo = "waves",
        open = listOf(
            Center.HEAD, Center.AJNA, Center.THROAT, Center.G,
            Center.HEART, Center.SPLEEN, Center.SACRAL, Center.ROOT,
        ),
    ),
    Authority.SPLENIC to LayerNames(
        "splenic", "Ваш поток", "Есть ли у сигнала голос", "Знаете ли вы свой сигнал",
        hanging = true,
        groupIds = STREAM_IDS, combo = "streams",
        open = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.HEART, Center.ROOT,
        ),
    ),
    Authority.SACRAL to LayerNames(
        "sacral", "Ваш отклик", "Есть ли у отклика голос", "Знаете ли вы свой отклик",
        byChannel = false,
        open = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.HEART, Center.SPLEEN, Center.ROOT,
        ),
    ),
    Authority.EGO to LayerNames(
        "ego", "Как говорит воля", null, "Знаете ли вы свою волю",
        channels = setOf("21-45", "25-51"),
        open = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.ROOT,
        ),
    ),
    Authority.SELF to LayerNames(
        "self", "Голос вашего «я»", null, "Знаете ли вы свой голос",
        channels = setOf("1-8", "7-31", "13-33", "10-20"),
        twoChannels = true,
        open = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.ROOT,
        ),
    ),
    Authority.MENTAL to LayerNames(
        "mental", "Как вы слышите себя", "Есть ли у ума голос", "Сторона вашего ума",
        byChannel = false,
        throat = false,
        open = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.THROAT,
        ),
    ),
)

/**
 * Covers all nine centers, so every center in any open list resolves to an id. SOLAR_PLEXUS maps
 * to "solar", not "solar_plexus", so ids cannot be derived from enum names.
 */
private val CENTER_IDS = mapOf(
    Center.HEAD to "head", Center.AJNA to "ajna", Center.THROAT to "throat",
    Center.G to "g", Center.HEART to "heart", Center.SPLEEN to "spleen",
    Center.SACRAL to "sacral", Center.SOLAR_PLEXUS to "solar", Center.ROOT to "root",
)

/* ---------- Проектор: авторитеты ---------- */

private val PROJECTOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SPLENIC to ("splenic" to HOW_TO_DECIDE),
    Authority.EGO to ("ego" to HOW_TO_DECIDE),
    Authority.SELF to ("self" to HOW_TO_DECIDE),
    Authority.MENTAL to ("mental" to "Внутреннего авторитета нет — ваш авторитет внешний"),
)

/* ---------- Да-каналы ---------- */

private val YES_CHANNELS = listOf(
    "42-53", "3-60", "27-50", "29-46", "6-59", "2-14", "20-34", "10-34", "34-57", "5-15", "9-52",
)
/** Ворота да-каналов. */
private val YES_GATES = listOf(42, 3, 27, 29, 59, 14, 34, 5, 9)

/* ---------- Генератор ---------- */

/** Авторитеты Генератора / MG. */
private val GENERATOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SACRAL to ("sacral" to HOW_TO_DECIDE),
)

/** Моторы, соединённые с горлом, у MG. */
private val MG_THROAT_MOTORS = listOf(
    Center.SOLAR_PLEXUS to ("emotional" to "Солнечное сплетение в горло"),
    Center.HEART to ("ego" to "Эго в горло"),
    Center.ROOT to ("root" to "Корень в горло"),
)

/* ---------- базовые авторитеты по типу ---------- */

private val MANIFESTOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SPLENIC to ("splenic" to HOW_TO_DECIDE),
    Authority.EGO to ("ego" to HOW_TO_DECIDE),
)

/** Моторы Проявителя. */
internal val MANIFESTOR_MOTORS = listOf(
    Center.SOLAR_PLEXUS to ("emotional" to "Чувства"),
    Center.HEART to ("ego" to "Воля"),
    Center.ROOT to ("root" to "Давление"),
)

/** Сакральные ворота и их подписи. */
internal val SACRAL_GATES = listOf(
    5 to "Ритм",
    14 to "Ресурсы",
    29 to "Обещания",
    59 to "Близость",
    9 to "Детали",
    3 to "Новое",
    42 to "Развитие",
    27 to "Забота",
    34 to "Сила",
)

/**
 * Stacks six top-level folds in a fixed order. onChannel reaches only the way and gift sections,
 * where channel rows can be tapped.
 */
@Composable
fun StrategyTab(
    chart: Chart,
    onChannel: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Only this fold passes divider=false and open=true, so it sits at the very top with no
        // rule above it and is the one fold handed an initial open flag.
        TopFold(Names.of(chart.type), "strategy-type", false, true) { TypeEssence(chart) }
        TopFold(wayTitle(chart.type), "strategy-way") { TypeWay(chart, onChannel) }
        TopFold(authorityTitle(chart), "strategy-authority") { TypeAuthority(chart) }
        TopFold(giftTitle(chart.type), "strategy-gift") { TypeGift(chart, onChannel) }
        TopFold("Что вас сбивает", "strategy-off") { TypeOff(chart) }
        TopFold("Работа, близость, семья", "strategy-life") { TypeLife(chart) }

        // Each TopFold draws its divider above itself, so this rule closes the list beneath the
        // last fold.
        HorizontalDivider(color = Palette.outline)
    }
}

/** Lookup key of the type's text subject; both generator kinds share one. */
private fun subjectOf(type: HdType): String = when (type) {
    HdType.PROJECTOR -> "type.projector"
    HdType.MANIFESTOR -> "type.manifestor"
    HdType.REFLECTOR -> "type.reflector"
    // Both generator kinds read the same subject; text specific to MG or pure generators lives
    // under separate keys such as "type.generator-mg", built in TypeEssence.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "type.generator"
}

/**
 * TypeWay reuses this string as the title of its paid parts, so the subscriber card names the
 * section exactly as the fold heading does.
 */
private fun wayTitle(type: HdType): String = "Ваша стратегия — " +
    when (type) {
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "отклик"
        HdType.PROJECTOR -> "приглашение"
        HdType.MANIFESTOR -> "начинать и сообщать"
        HdType.REFLECTOR -> "ждать лунный цикл"
    }

private fun giftTitle(type: HdType): String = when (type) {
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "Ваша сила"
    HdType.PROJECTOR -> "Ваш дар"
    HdType.MANIFESTOR -> "Ваше влияние"
    // Reflector shares the projector's gift title.
    HdType.REFLECTOR -> "Ваш дар"
}

/**
 * Branch order matters. The reflector check runs first, so a reflector never gets an authority
 * name. MENTAL comes next because AUTHORITY_NAMES has no MENTAL entry. A null or unmapped
 * authority falls back to the generic title. For example, SACRAL gives "Ваш авторитет —
 * сакральный".
 */
private fun authorityTitle(chart: Chart): String = when {
    chart.type == HdType.REFLECTOR -> "Как созревает решение"
    chart.authority == Authority.MENTAL -> "Внешний авторитет"
    else -> chart.authority?.let { AUTHORITY_NAMES[it] }?.let { "Ваш авторитет — $it" } ?: "Внутренний авторитет"
}

@Composable
private fun Flow(content: @Composable () -> Unit) {
    // Spaces children 14dp apart; used to group the markup blocks and Points of a section.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
}

@Composable
private fun TypeEssence(chart: Chart) {
    // If the type's intro text is missing, only the placeholder line is shown and the per-type
    // subsection below is skipped as well.
    val subject = subjectOf(chart.type)
    val intro = typePart(subject, "intro")
    if (intro == null) {
        Text("Описание скоро появится.",
            color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    // Read once and passed down, so the motor and generator feature blocks use the same access
    // state as the rest of this section.
    val open = Account.unlocked
    Flow {
        Markup(intro)
        when (chart.type) {
            HdType.PROJECTOR -> {
                // The !! holds because projectorKind returns null only for non-projector charts,
                // and this branch is PROJECTOR. The kind's id forms the sub-subject key
                // "type.projector-<id>".
                val kind = projectorKind(chart)!!
                val key = "type.projector-${kind.id}"
                Point("Какой вы проектор", "${kind.title} проектор") {
                    Paid(typePart(key, "intro"), "Какой вы проектор")
                }
            }
            HdType.MANIFESTOR ->
                Point("Ваш мотор") { TypeEssenceManifestorMotors(open, chart)() }
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
                // The chart type picks both the sub-subject id ("mg" or "pure") and the label
                // shown on the Point.
                val (id, name) = if (chart.type == HdType.MANIFESTING_GENERATOR)
                    "mg" to "Манифестирующий генератор" else "pure" to "Чистый генератор"
                val key = "type.generator-$id"
                Point("Какой вы генератор", name) {
                    Paid(typePart(key, "intro"), "Какой вы генератор")
                    // Renders only for subscribers whose chart is MANIFESTING_GENERATOR; pure
                    // generators get just the paid intro.
                    GeneratorFeatures(chart, open)
                }
            }
            // Reflectors get only the shared intro.
            HdType.REFLECTOR -> {}
        }
    }
}

/** Разделы горла манифестирующего генератора — при подписке. */
@Composable
private fun GeneratorFeatures(chart: Chart, subscribed: Boolean) {
    if (subscribed && chart.type == HdType.MANIFESTING_GENERATOR) {
        // mgThroat always puts the sacral-throat entry first, so each MG subscriber sees at least
        // one article. Ids become keys such as "type.generator-throat-direct", with the tip as the
        // article title.
        for ((id, tip) in mgThroat(chart)) ArticleBelow(null, "type.generator-throat-$id" to tip)
    }
}

/** Раздел «пути» по типу карты; без подписки показывается заглушка. */
@Composable
private fun TypeWay(chart: Chart, onChannel: (String) -> Unit) {
    val subject = subjectOf(chart.type)
    val title = wayTitle(chart.type)

    /** Отдельный пункт раздела со своим заголовком. */
    @Composable
    fun Rest(part: String, title: String) {
        // Each extra part is a titled Point whose body goes through Paid. After the unlock guard
        // below, the card appears there only when the part's text is null.
        Point(title) {
            Paid(typePart(subject, part), title)
        }
    }

    // Locks the whole section before any text is looked up, so non-subscribers see one card
    // instead of one per part.
    if (!Account.unlocked) { ForSubscribers("Раздел «$title»"); return }
    Flow {
        when (chart.type) {
            HdType.PROJECTOR -> {
                Paid(typePart(subject, "invitation"), title)
                Rest("after", "После «да»")
            }
            HdType.MANIFESTOR -> {
                Paid(typePart(subject, "initiate"), title)
                Rest("inform", "Информировать")
            }
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
                Paid(typePart(subject, "respond"), title)
                // As in TypeEssence, TypeWayGenerator returns something callable that is invoked
                // immediately inside the Point.
                Point("О чём ваше «угу»") { TypeWayGenerator(chart, onChannel)() }
                Rest("experiment", "Как идёт эксперимент")
            }
            HdType.REFLECTOR -> {
                Paid(typePart(subject, "moon"), title)
                Rest("place", "Место")
            }
        }
    }
}

/** Свёрнутый под-пункт со своим заголовком. */
@Composable
private fun Part(subject: String, part: String, label: String, tag: String = "") {
    // The part name doubles as the Fold's id, the label as its title and the tag as the muted note
    // above the body; an empty tag shows no note.
    Fold(label, part, tag) {
        Paid(typePart(subject, part), label)
    }
}

// Type-specific text sections of a chart: its gift, its not-self signs and its life areas.
@Composable
private fun TypeGift(chart: Chart, onChannel: (String) -> Unit) {
    val subject = subjectOf(chart.type)
    when (chart.type) {
        HdType.MANIFESTOR -> {
            Part(subject, "aura", "Внутрь вас не попасть", "Закрытая аура")
            Part(subject, "impact", "Влияние")
            // The only gift fold whose body is built from the chart's definition rather than a
            // text part.
            Fold("Чем вы влияете", "power") { ManifestorPower(chart.definition) }
            Part(subject, "peace", "Покой")
        }
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            // The Generator section reads as a chain: aura → steps → satisfaction → worth.
            Part(subject, "aura", "Вашу силу чувствуют все", "Открытая аура")
            Part(subject, "steps", "Ступени и мастерство")
            Part(subject, "satisfaction", "Удовлетворение")
            Part(subject, "worth", "Своя цена")
        }
        HdType.PROJECTOR -> {
            // Projector: one → recognition (subscribers only) → success.
            Part(subject, "one", "Внимание на одного")
            Fold("Распознание", "recognition") {
                // takeIf runs after the null check, so both a missing recognition text and a
                // locked account fall through to the card. The let body ends in ChannelList, which
                // returns Unit and is never null, so the card is not shown on top of real content.
                typePart(subject, "recognition")?.takeIf { Account.unlocked }?.let {
                    val recognized = typePart(subject, "recognized")
                    // When the "recognized" text exists, it is appended under its own second-level
                    // heading, so both render as one markup block.
                    Markup(if (recognized != null) it + "\n\n## Где вас распознают\n\n" + recognized else it)
                    // No center filter is passed, so every defined channel of the chart is listed,
                    // and tapping a row calls onChannel with its key.
                    ChannelList(chart, onChannel)
                } ?: ForSubscribers("Раздел «Распознание»")
            }
            Part(subject, "success", "Успех")
        }
        HdType.REFLECTOR -> {
            Part(subject, "aura", "Вы пробуете каждого", "Пробующая аура")
            Part(subject, "mirror", "Зеркало")
            Part(subject, "difference", "Видеть отличие")
            Part(subject, "surprise", "Удивление")
        }
    }
}
@Composable
private fun TypeOff(chart: Chart) {
    val subject = subjectOf(chart.type)
    when (chart.type) {
        HdType.MANIFESTOR -> {
            Part(subject, "anger", "Гнев")
            Part(subject, "asked", "Когда просят и указывают")
            Part(subject, "energy", "Энергия и отдых")
        }
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            Part(subject, "frustration", "Фрустрация")
            Part(subject, "mind", "Ум и тело")
            Part(subject, "no", "Сказать «нет»")
            Part(subject, "energy", "Энергия, сон и еда")
        }
        HdType.PROJECTOR -> {
            Part(subject, "bitterness", "Горечь")
            Part(subject, "hooks", "Старые крючки")
            // Subscribers only.
            Fold("Энергия, которой нет", "energy") {
                // Same gating as recognition: a null text or a locked account shows the card,
                // unlike Part, which leaves that decision to Paid.
                typePart(subject, "energy")?.takeIf { Account.unlocked }?.let { Flow { Markup(it) } }
                    ?: ForSubscribers("Раздел «Энергия, которой нет»")
            }
        }
        HdType.REFLECTOR -> {
            Part(subject, "disappointment", "Разочарование")
            Part(subject, "energy", "Энергия и отдых")
        }
    }
    // Shown for every type.
    Part(subject, "dont", "Чего не делать")
}
@Composable
private fun TypeLife(chart: Chart) {
    val subject = subjectOf(chart.type)
    // Both generator kinds get the "own work" title; every other type gets the work-and-money
    // title.
    val workTitle = if (chart.type == HdType.GENERATOR || chart.type == HdType.MANIFESTING_GENERATOR)
        "Своя работа" else "Работа и деньги"
    Part(subject, "work", workTitle)
    Part(subject, "love", "Близость и отношения")
    // Projectors replace the "family" part with the locked "groups" text, yet keep "family" as the
    // fold id.
    if (chart.type == HdType.PROJECTOR) {
        // Projectors get the groups text instead, for subscribers only.
        Fold("Семья, группы и дети", "family") {
            typePart(subject, "groups")?.takeIf { Account.unlocked }?.let { Flow { Markup(it) } }
                ?: ForSubscribers("Раздел «Семья, группы и дети»")
        }
    } else {
        Part(subject, "family", "Дети и семья")
    }
}

@Composable
private fun TopFold(title: String, anchor: String, divider: Boolean = true,
                    open: Boolean = false, body: @Composable () -> Unit) {
    // tocHead, keyed by the anchor, supplies the open state, toggle, anchor modifier and shape
    // used by the header and the body below.
    val head = tocHead(anchor, title)
    // Receives the head, the anchor and the initial open flag, which only the type fold in
    // StrategyTab sets to true.
    OpenOnce(head, anchor, open)
    if (divider) HorizontalDivider(color = Palette.outline)
    // The header row shows the title with a chevron; head.toggle is passed as its action, and
    // head.open decides the chevron's state.
    Chevroned(title, head.open, head.toggle, head.anchor, 16, true, shape = head.shape)
    // The body expands over 200 ms and shrinks over 160 ms, the same timing as Fold, and is
    // clipped with tocClip during the animation.
    AnimatedVisibility(
        visible = head.open,
        modifier = Modifier.tocClip(),
        enter = expandVertically(tween(200)),
        exit = shrinkVertically(tween(160)),
    ) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
            TocBody(head, body)
        }
    }
}

/** Текст раздела `part` типа `type` из серверных текстов; null — такого раздела нет. */
@Composable
internal fun typePart(type: String, part: String): String? = rememberSubject(type)["$type part=$part view=full"]

/** Платный раздел: текст виден при открытом доступе, иначе — карточка для подписчиков. */
@Composable
internal fun Paid(text: String?, title: String) {
    // Both conditions are needed: a null text or a locked account shows the card, with the title
    // inserted into the card label.
    if (text != null && Account.unlocked) Markup(text) else ForSubscribers("Раздел «$title»")
}

@Composable
private fun TypeAuthority(chart: Chart) {
    // Read once so every branch below, including the projector path, gets the same access state.
    val unlocked = Account.unlocked
    val title = authorityTitle(chart)
    when (chart.type) {
        // The projector path keeps its own lock and mental-authority rules in AuthorityText, and
        // the common text key is passed in from here.
        HdType.PROJECTOR -> AuthorityText(chart, typePart("type.projector", "authority"), unlocked)
        HdType.MANIFESTOR -> {
            if (!unlocked) {
                ForSubscribers("Раздел «$title»")
            } else {
                CommonFold(typePart("type.manifestor", "authority"))
                // Only emotional, splenic and ego map to a manifestor article. Other authorities,
                // or a null authority, give a null pair, and AuthorityArticle then draws nothing.
                AuthorityArticle(MANIFESTOR_AUTHORITIES[chart.authority]?.let { (key, name) ->
                    "type.manifestor-auth-$key" to name
                })
                AuthorityLayer(chart)
            }
        }
        // Reflectors get a single paid text and no article or layer.
        HdType.REFLECTOR -> Paid(typePart("type.reflector", "authority"), title)
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            if (!unlocked) {
                ForSubscribers("Раздел «$title»")
            } else {
                CommonFold(typePart("type.generator", "authority"))
                // Only emotional and sacral authorities have generator articles. For example,
                // SACRAL becomes subject "type.generator-auth-sacral" with the HOW_TO_DECIDE
                // title.
                AuthorityArticle(GENERATOR_AUTHORITIES[chart.authority]?.let { (key, name) ->
                    "type.generator-auth-$key" to name
                })
                AuthorityLayer(chart)
            }
        }
    }
}

/**
 * Returns null for any non-projector chart. This is the only null case, which the !! in
 * TypeEssence relies on.
 */
private fun projectorKind(chart: Chart): ProjectorKind? {
    if (chart.type != HdType.PROJECTOR) return null
    // Any defined motor center (heart, solar plexus or root) makes the kind MOTOR before authority
    // is checked. For example, a projector with a defined root and MENTAL authority is MOTOR, not
    // MENTAL.
    val motor = MOTORS.any { it in chart.definition.definedCenters }
    if (motor) return ProjectorKind.MOTOR
    // Without a defined motor, MENTAL authority gives MENTAL and every other authority gives
    // CLASSIC.
    return if (chart.authority == Authority.MENTAL) ProjectorKind.MENTAL else ProjectorKind.CLASSIC
}

/** Раздел авторитета проектора: закрыт без доступа, иначе общий текст, статья авторитета и слой. */
@Composable
private fun AuthorityText(chart: Chart, key: String?, unlocked: Boolean) {
    // A locked account sees one card named after the authority title, and nothing below is drawn.
    if (!unlocked) { ForSubscribers("Раздел «${authorityTitle(chart)}»"); return }
    // При ментальном авторитете общий текст не показывается.
    if (chart.authority != Authority.MENTAL) CommonFold(key)
    // MENTAL maps to the "mental" article with the external-authority title, so mental projectors
    // still get an article and a layer even without the common fold.
    AuthorityArticle(PROJECTOR_AUTHORITIES[chart.authority]?.let { (authorityKey, name) ->
        "type.projector-auth-$authorityKey" to name
    })
    AuthorityLayer(chart)
}

@Composable
private fun AuthorityArticle(subject: Pair<String, String>?) {
    // A null pair means this type has no article for the authority, so the whole fold is left out
    // rather than shown empty.
    if (subject == null) return
    val (stableId, title) = subject
    val map = rememberSubject(stableId)
    // The text is looked up before the Fold is built, so a missing text shows the placeholder
    // inside the fold instead of hiding it.
    val text = map["$stableId part=full view=full"]
    Fold(title, "auth-article") {
        if (text == null) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            Markup(text)
        }
    }
}

@Composable
private fun AuthorityLayer(chart: Chart) {
    // Both lookups must succeed. An authority with no LAYERS entry, a null authority, or one with
    // no derived center draws no layer at all.
    val names = LAYERS[chart.authority] ?: return
    val centerId = Derived.authorityCenter(chart.authority) ?: return
    // Keys take the form "authority.<id> <key…> view=<view>", for example "authority.ego
    // channel=21-45 view=full" for a defined 21-45 on the ego layer.
    val stableId = "authority.${names.id}"
    val map = rememberSubject(stableId)
    val def = chart.definition

    // Текст слоя по ключам темы.
    fun text(vararg keys: String, view: String = "full"): String? =
        map[(listOf(stableId) + keys + "view=$view").joinToString(" ")]

    // Определённые каналы, касающиеся центра авторитета.
    val wired = def.definedChannels.filter {
        // Gates are numbered from 1 while GATE_CENTER is indexed from 0, hence the -1. A channel
        // counts if either of its ends sits in the authority center.
        GATE_CENTER[it.a - 1] == centerId || GATE_CENTER[it.b - 1] == centerId
    }
    // Каналы из набора слоя (или все, если набор не задан).
    val held = wired.filter { names.channels == null || it.key in names.channels }
    // The distinct circuit groups of the held channels. They drive the combo key and the
    // same/other stream choice for hanging gates.
    val groups = held.map { it.circuit.group }.toSet()
    // Висящие гейты центра — только если слой их описывает.
    val hanging = if (names.hanging) {
        // Only the authority center's hanging gates are kept, in ascending order, so their texts
        // appear in gate order.
        def.hangingGates.filter { GATE_CENTER[it - 1] == centerId }.sorted()
    } else emptyList()
    val viaThroat = def.connected(centerId, Center.THROAT)
    // Manifestor-only case: a splenic center that reaches the throat gets the "action" voice
    // instead of "throat".
    val spleenAction = viaThroat && chart.type == HdType.MANIFESTOR && centerId == Center.SPLEEN
    // Branch order matters. "action" must come before "throat" because spleenAction implies
    // viaThroat. "sacral" is skipped when the center is the sacral itself. For example, a solar
    // plexus that does not reach the throat but connects to the sacral gives "sacral".
    val voiceState = when {
        spleenAction -> "action"
        viaThroat -> "throat"
        centerId != Center.SACRAL && def.connected(centerId, Center.SACRAL) -> "sacral"
        else -> "none"
    }

    // Ego and self layers have a null voice, so they never get voice texts or a voice heading.
    val voiceTexts = if (names.voice == null) {
        emptyList()
    } else {
        // The spleen guide applies only to a sacral center that is connected to the spleen.
        val guide = if (centerId == Center.SACRAL && def.connected(Center.SACRAL, Center.SPLEEN))
            text("guide=spleen") else null
        // A sacral center has no voice text; every other center is keyed by voiceState.
        val voice = if (centerId == Center.SACRAL) null else text("voice=$voiceState")
        // Shown only when the center does not reach the throat and the layer allows throat texts
        // (the mental layer does not). The key records whether the throat itself is defined.
        val throat = if (!viaThroat && names.throat)
            text("throat=${if (def.isDefined(Center.THROAT)) "held" else "open"}") else null
        // listOfNotNull drops missing texts, so when all three are missing the voice heading below
        // is also skipped.
        listOfNotNull(guide, voice, throat)
    }
    // Both gates of every held channel. Sides collects which sides activate them, and sideId turns
    // that set into a key.
    val heldGates = held.flatMap { listOf(it.a, it.b) }.toSet()
    val sides = chart.activations.filter { it.gate in heldGates }.map { it.side }.toSet()

    Fold(names.main, "auth-main") {
        // Sacral and mental layers set byChannel=false and skip per-channel texts. Other layers
        // show each held channel's short text as a bold lead, then its full text, or the
        // placeholder if the full text is missing.
        if (names.byChannel) {
            for (ch in held) {
                text("channel=${ch.key}", view = "short")?.let {
                    Text(it, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp,
                        modifier = Modifier.padding(bottom = 6.dp))
                }
                text("channel=${ch.key}")?.let { LayerBody(it) }
                // 6-59: отдельный текст на каждую пару линий гейта 6.
                if (ch.key == "6-59") {
                    chart.activations.filter { it.gate == 6 }
                        .map { (it.line + 1) / 2 }.distinct().sorted()
                        .forEach { l ->
                            text("channel=6-59", "line=${l * 2 - 1}-${l * 2}")?.let { LayerBody(it) }
                        }
                }
            }
        }
        // A combo text appears only when the held channels span more than one group. Sorting makes
        // the key independent of order, so tribal plus collective on the emotional layer gives
        // "waves=collective+tribal". Only emotional and splenic layers set combo, and both also
        // set groupIds.
        if (names.combo != null && groups.size > 1) {
            text("${names.combo}=${groups.map { names.groupIds!!.getValue(it) }.sorted().joinToString("+")}")?.let {
                LayerBody(it)
            }
        }
        // Only the self layer sets twoChannels, so this text appears only when more than one of
        // its listed channels is held.
        if (names.twoChannels && held.size > 1) text("channels=two")?.let { LayerBody(it) }
        // Для каждого висящего гейта — канал, который он замкнул бы.
        for (g in hanging) {
            // Takes the first channel in CHANNELS that contains the gate. A gate found in several
            // channels is judged by that first one, whose group is checked against the held
            // groups.
            val channel = CHANNELS.first { it.a == g || it.b == g }
            val sameStream = channel.circuit.group in groups
            text("gate=$g")?.let { LayerBody(it) }
            text("gate=$g", if (sameStream) "stream=same" else "stream=other")?.let { LayerBody(it) }
        }
        if (voiceTexts.isNotEmpty()) {
            // voice is non-null here because voiceTexts is non-empty only when names.voice is set.
            LayerHead(names.voice!!)
            voiceTexts.forEach { LayerBody(it) }
        }
        // The side heading is always drawn. With no held channels, sides is empty and sideId gives
        // "both".
        LayerHead(names.side)
        LayerBody(text("side=${sideId(sides)}"))
    }

    // An extra obstacle that applies only to an emotional (solar plexus) center when the spleen is
    // defined.
    val collectionTexts = listOfNotNull(
        if (centerId == Center.SOLAR_PLEXUS && def.isDefined(Center.SPLEEN))
            text("spleen=defined") else null,
    )
    // «Что мешает слышать» — только открытые центры.
    val open = names.open.filter { !def.isDefined(it) }
        .mapNotNull { text("open=${CENTER_IDS.getValue(it)}") }
    // Open centers whose text is missing are dropped by mapNotNull rather than shown as
    // placeholders. When nothing remains, the obstacles fold is left out entirely.
    val obstacles = collectionTexts + open
    if (obstacles.isNotEmpty()) Fold("Что мешает слышать", "auth-open") {
        obstacles.forEach { LayerBody(it) }
    }
}

private fun authorityLayerText(
    map: Map<String, String>,
    authority: String,
    crossLaws: Array<String>,
    view: String = "full",
): String? = map[(listOf(authority) + crossLaws.sorted() + "view=$view").joinToString(" ")]

@Composable
private fun LayerHead(h: String) =
    Column(modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)) { Markup("## $h") }

/**
 * Matches the whole set exactly. A single side gives that side's id, while both sides or an empty
 * set give "both".
 */
private fun sideId(sides: Set<Side>) =
    when (sides) {
        setOf(Side.PERSONALITY) -> "personality"
        setOf(Side.DESIGN) -> "design"
        else -> "both"
    }

/**
 * Uses the same exact-set matching as sideId, but returns a readable line; SacralGate shows it
 * under the phrase.
 */
private fun sideLine(sides: Set<Side>): String =
    when (sides) {
        setOf(Side.PERSONALITY) -> "Это вы о себе знаете"
        setOf(Side.DESIGN) -> "Это работает помимо ума — вы этого не замечаете"
        else -> "Отчасти вы это о себе знаете, отчасти нет"
    }

@Composable
private fun CommonFold(common: String?) {
    // A null common text draws nothing, so no empty "what is authority" fold appears.
    if (common != null) Fold("Что такое авторитет", "auth-common") { Markup(common) }
}

@Composable
private fun LayerSub(s: String) = Text(s, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun LayerBody(body: String?) {
    // A null body shows the muted placeholder, so layer sections keep their place even when a key
    // has no text yet.
    if (body == null) Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
    else Column(modifier = Modifier.padding(bottom = 8.dp)) { Markup(body) }
}

@Composable
internal fun SacralGate(type: String, phrase: String, sides: Set<Side>? = null) {
    // Reads the full text of subject "type.sacral.<type>". The phrase is drawn as the heading and,
    // when sides is given, a line saying which sides are known.
    val id = "type.sacral.$type"
    val subject = rememberSubject(id)
    val body = subject["$id part=full view=full"]
    Text(phrase, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp), color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    if (sides != null) Text(sideLine(sides), modifier = Modifier.padding(bottom = 6.dp), color = Palette.textMuted, fontSize = 12.sp)
    if (body == null) Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
    else Markup(body)
}

/** Сворачиваемый раздел: разделитель, строка заголовка со стрелкой и раскрывающееся тело. */
@Composable
private fun Fold(
    title: String,
    id: String,
    note: String = "",
    body: @Composable () -> Unit
) {
    // The whole header row toggles the fold. The title turns semibold while the fold is open, and
    // the arrow flips with it.
    val head = tocHead(id, title)
    HorizontalDivider(color = Palette.outline)
    Row(
        head.anchor.fillMaxWidth().clickable(onClick = head.toggle).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TocTitle(
            title,
            head.shape,
            head.open,
            14.sp,
            fontWeight = if (head.open) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )
        Arrow(head.open)
    }
    AnimatedVisibility(
        visible = head.open,
        enter = expandVertically(tween(200)),
        exit = shrinkVertically(tween(160))
    ) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
            // An empty note draws nothing, which is how Part's default tag hides it.
            if (note.isNotEmpty()) {
                Text(note, color = Palette.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            TocBody(head, body)
        }
    }
}

// Lists the channels defined by a chart, optionally filtered by centre,
// sorted by their gates, and lets the user open each one.
@Composable
private fun ChannelList(chart: Chart, onSelect: (String) -> Unit, center: Center? = null) {
    // With no center, every defined channel is listed; otherwise only channels with an end in that
    // center. Rows are sorted by the first gate, then the second.
    val channels = chart.definition.definedChannels.filter {
        center == null || GATE_CENTER[it.a - 1] == center || GATE_CENTER[it.b - 1] == center
    }.sortedWith(compareBy({ it.a }, { it.b }))
    Column(modifier = Modifier.padding(top = 6.dp)) {
        channels.forEach { def ->
            val text = Content.channel(def.key)
            Row(
                modifier = Modifier.tabLink("Каналы и ворота", def.key)
                    .fillMaxWidth().clickable { onSelect(def.key) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Shows the channel name after the key only when Content knows the channel;
                    // otherwise just the key.
                    Text(
                        if (text != null) "${def.key} ${text.name}" else def.key,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Palette.text,
                    )
                    // The design line is shown only when it exists and is non-empty.
                    text?.design?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, fontSize = 12.sp, color = Palette.textMuted)
                    }
                }
                Icon(Icons.Filled.ChevronRight, contentDescription = "Открыть во вкладке «Каналы»",
                    modifier = Modifier.size(20.dp), tint = Palette.textMuted)
            }
        }
    }
}

/** Блок YES: общая фраза, вводный текст, затем каналы (со ссылкой во вкладку) и ворота без пары с их текстами. */
@Composable
internal fun GeneratorYes(chart: Chart, onOpenChannel: (String) -> Unit) {
    // Subjects are fetched for every matched channel and unpaired gate before anything is drawn,
    // so the summary phrase can be built from all of them.
    val (channels, gates) = yesParts(chart.definition)
    val channelSubjects: List<Pair<String, Map<String, String>>> = channels.map { it to rememberSubject("type.generator-yes-$it") }
    val gateSubjects: List<Pair<Int, Map<String, String>>> = gates.map { it to rememberSubject("type.generator-yes-gate-$it") }
    fun part(subject: Map<String, String>, key: String, name: String): String? =
        subject["$key part=$name view=full"]
    val channelPhrases: List<String> = channelSubjects.mapNotNull { (key, subject) -> part(subject, "type.generator-yes-$key", "phrase") }
    val gatePhrases: List<String> = gateSubjects.mapNotNull { (g, subject) -> part(subject, "type.generator-yes-gate-$g", "phrase") }
    // The summary is shown only when every channel has a phrase. Gate phrases are used only if
    // every gate has one; otherwise they are dropped and the sentence is built from channels
    // alone. With no channels, yesPhrase returns null and nothing is drawn.
    if (channelPhrases.size == channels.size) (yesPhrase(channelPhrases, if (gatePhrases.size == gates.size) gatePhrases else emptyList()))?.let {
        Text(it, color = Palette.text, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))
    }
    typePart("type.generator-yes", "lead")?.let { Markup(it) }
    channelSubjects.forEach { (key, subject) ->
        val info = Content.channel(key)
        Row(
            modifier = Modifier.tabLink("Каналы и ворота", key).fillMaxWidth().clickable { onOpenChannel(key) }.padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (info != null) "$key ${info.name}" else key, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ChevronRight, contentDescription = "Открыть во вкладке «Каналы»", tint = Palette.textMuted, modifier = Modifier.size(20.dp))
        }
        // Each channel row opens the channels tab through onOpenChannel, followed by the full text
        // or the placeholder.
        LayerBody(part(subject, "type.generator-yes-$key", "full"))
    }
    // The heading appears only when at least one YES gate is hanging in the chart.
    if (gateSubjects.isNotEmpty()) LayerSub("Ворота без пары")
    gateSubjects.forEach { (g, subject) ->
        val title = listOfNotNull(g.toString(), Content.gate(g)?.title).joinToString(" · ")
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        LayerBody(part(subject, "type.generator-yes-gate-$g", "full"))
    }
}

/** Состав частей YES (каталожный) — и какие эти части реально определены в карте юзера. */
fun yesParts(d: Definition): Pair<List<String>, List<Int>> {
    // Results keep the order of YES_CHANNELS and YES_GATES, not the chart's order. A gate counts
    // only if it is hanging, not merely activated.
    val ch: Set<String> = d.definedChannels.mapTo(HashSet()) { it.key }
    return YES_CHANNELS.filter { it in ch } to YES_GATES.filter { it in d.hangingGates }
}

/** Фраза YES: «Ваше «угу» — …», дополненная фразами ворот, если они есть; null без фраз каналов. */
fun yesPhrase(verbs: List<String>, adjectives: List<String>): String? {
    // With no channel phrases there is no sentence at all, even if gate phrases exist.
    if (verbs.isEmpty()) return null
    // A single item is returned as is. Otherwise all but the last are joined with commas and the
    // last is added after lastSep; for example, ["a","b","c"] with ", и " gives "a, b, и c".
    fun join(items: List<String>, lastSep: String): String =
        if (items.size == 1) items[0] else items.dropLast(1).joinToString(", ") + lastSep + items.last()
    var phrase = "Ваше «угу» — " + join(verbs, ", и ") + "."
    // Gate phrases add a second sentence, joined with " и " only.
    if (adjectives.isNotEmpty()) phrase += " Сильнее всего оно звучит там, " + join(adjectives, " и ") + "."
    return phrase
}

/** Связь Сакрала с Горлом, затем определённые центры, связанные с Горлом. */
internal fun mgThroat(chart: Chart): List<Pair<String, String>> {
    val d = chart.definition
    // Branches are checked in order: channel 20-34 counts as "direct" even though it also connects
    // the centers, any other path is "indirect", and no path is "apart".
    val core: Pair<String, String> = when {
        d.definedChannels.any { it.key == "20-34" } -> "direct" to "Сакрал прямо в горло"
        d.connected(Center.SACRAL, Center.THROAT) -> "indirect" to "Сакрал в горло через другие центры"
        else -> "apart" to "Сакрал отдельно от горла"
    }
    // Motors follow MG_THROAT_MOTORS order, and each is added only when defined and connected to
    // the throat. For example, a defined root linked to the throat adds the "root" id with its
    // label.
    return listOf(core) + MG_THROAT_MOTORS.filter { d.isDefined(it.first) && d.connected(it.first, Center.THROAT) }.map { it.second }
}

// Optional note, then a titled article whose full text is fetched for the given subject.
@Composable
internal fun ArticleBelow(note: String?, body: Pair<String, String>?) {
    // The note is optional. A null body stops after the note, so no heading or placeholder is
    // drawn.
    if (note != null) Markup(note)
    if (body == null) return
    val (subject, section) = body
    val subjectReply = rememberSubject(subject)
    // Reads the subject's full text; a null result shows the placeholder under the section
    // heading.
    val text = subjectReply["$subject part=full view=full"] as String?
    Text(
        section,
        Modifier.padding(top = if (note != null) 16.dp else 10.dp, bottom = 6.dp),
        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
    )
    if (text == null) {
        Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
    } else {
        Markup(text)
    }
}

@Composable
private fun Arrow(open: Boolean) {
    // The arrow points up while open and down while closed; it has no content description.
    Icon(
        if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        null, Modifier.size(20.dp), tint = Palette.textMuted
    )
}
