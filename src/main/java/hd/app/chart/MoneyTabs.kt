/*
 * Renders a chart's money page as Compose UI. MoneyPage builds a MoneyProfile and life phases from
 * the chart, then shows either the subscriber gate or MoneyStory. MoneyStory lays out its sections
 * in a fixed order, and each section looks up its texts by TextKey through rememberSubject.
 * Pointed, Market, Body and Ask render those texts. The STEP section is cut out of every card and
 * gathered by stepGroups and Steps into the "what to do" section. The private helpers and name
 * maps at the end format the facts table that closes the page.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.LifePhases
import hd.app.data.MoneyProfile
import hd.app.data.MoneyProfile.Ego
import hd.app.data.MoneyProfile.Flow
import hd.app.data.MoneyProfile.FlowState
import hd.app.data.MoneyProfile.Kind
import hd.app.data.MoneyTexts
import hd.app.data.TextKey
import hd.app.theme.Palette
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Names

const val MONEY_TAB = "Деньги"

val MONEY_TABS = listOf(MONEY_TAB)

/**
 * The section title that sectionOf extracts in Steps and that STEP_SET strips from the cards.
 */
private const val STEP = "Шаг"

private const val SUBTITLE =
    "Как к вам приходят деньги, чем вы зарабатываете, где теряете и как решать о деньгах."

@Composable
fun MoneyPage(title: String, view: ChartView, unlocked: Boolean = Account.unlocked) {
    val chart = view.chart
    // The profile is recomputed only when the chart instance changes.
    val m = remember(chart) { MoneyProfile.of(chart) }
    // сразу грубая оценка фаз; точная подменяет её, только если нужна шестая линия
    val life = produceState(initialValue = LifePhases.rough(chart), chart) {
        // Resetting to the rough estimate on each new chart keeps the previous chart's exact
        // phases from staying on screen while the new ones load.
        value = LifePhases.rough(chart)
        if (!m.sixth) return@produceState
        // A null exact result leaves the rough value in place.
        LifePhases.exact(view.chart)?.let { value = it }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            SUBTITLE,
            fontSize = 13.sp,
            color = Palette.textMuted,
            lineHeight = 18.sp,
        )
        // When locked, the subtitle stays and the rest of the column is replaced; return@Column
        // leaves only the lambda, not MoneyPage.
        if (!unlocked) {
            ForSubscribers(title)
            return@Column
        }
        MoneyStory(m, life.value)
    }
}

/** Разделы шагов, которые вырезаются из текстов карточек. */
private val STEP_SET: Set<String> = setOf(STEP)

@Composable
private fun MoneyStory(m: MoneyProfile, life: LifePhases?) {
    val chart = m.chart
    val type = MoneyTexts.type(m)
    val ego = MoneyTexts.ego(m)
    val perfect = MoneyTexts.profile(chart)
    // Holds the phase index only when life phases exist and the profile needs the sixth line;
    // otherwise the phase card and the phase step are both skipped.
    val sixth = if (life != null && m.sixth) life.current else null

    Lead(type, ego, perfect)

    Section("Как к вам приходят деньги", "money", true) {
        Body(type, STEP_SET)
        Body(ego, STEP_SET)
        Ask(type)
    }

    Section("Чем вы зарабатываете", "money", true) {
        // With no defined centers, one generic text is shown, looked up by passing null.
        if (m.tools.isEmpty()) Body(MoneyTexts.tool(null), STEP_SET, true)
        else for (c in m.tools) Pointed(MoneyTexts.tool(c), centerTitle(c))
        for (k in m.kinds) Pointed(MoneyTexts.kind(k))
        // Only the first kind gets a question, so the order of m.kinds decides which one.
        m.kinds.firstOrNull()?.let { Ask(MoneyTexts.kind(it)) }
    }

    Section("Кому вы нужны — и где теряете", "money", true) {
        if (m.markets.isEmpty()) {
            Body(MoneyTexts.market(null), STEP_SET, true)
        } else for (c in m.markets) Market(c)
        Pointed(MoneyTexts.leakEgo(m))
        // Leak cards appear only for flows that a defined channel closes, not for flows with only
        // gates.
        for (f in Flow.entries.filter { m.state(it) == FlowState.CHANNEL })
            Pointed(MoneyTexts.leakFlow(f))
        if (Kind.DEFENSE in m.kinds) Pointed(MoneyTexts.leakDefense)
        Ask(MoneyTexts.leakEgo(m))
    }

    Section("Справедливо или выгодно", "money", true) {
        for (f in Flow.entries) Pointed(MoneyTexts.flow(f, m.state(f)))
        if (m.mix) Pointed(MoneyTexts.mix)
        // при смеси вопрос — о смеси, иначе — о первом замкнутом потоке
        val closed = if (m.mix) null else Flow.entries.find { m.state(it) == FlowState.CHANNEL }
        // Example: if mix is true, closed is null and the question uses the mix text. If mix is
        // false and one flow is CHANNEL, that flow's text is asked. If neither holds, probe is
        // null and no Ask is shown.
        val probe = closed?.let { MoneyTexts.flow(it, FlowState.CHANNEL) }
            ?: m.mix.takeIf { it }?.let { MoneyTexts.mix }
        (probe)?.let { Ask(it) }
    }

    // A split of 0 hides this section, and the definition fact is skipped as well.
    if (m.split > 0) {
        Section("Один или с людьми", "money", true) {
            Body(MoneyTexts.definition(m.split), STEP_SET, true)
            Ask(MoneyTexts.definition(m.split))
        }
    }

    Section("Как вы учитесь деньгам", "money", true) {
        Body(perfect, STEP_SET)
        // The card title is taken from PHASE_NAMES, so sixth must be 0, 1 or 2.
        if (sixth != null) Point(
            "Сейчас: ${PHASE_NAMES[sixth]}",
            life?.span(sixth).orEmpty(),
        ) { Body(MoneyTexts.sixth(sixth), STEP_SET, true) }
        Ask(perfect)
    }

    Section("Где деньги учат вас напрямую", "money", true) {
        if (m.thirds.isEmpty()) Body(MoneyTexts.thirdsNone, STEP_SET, true)
        else Essence(MoneyTexts.thirdsFrame)
        // getValue throws if a sideKey is not one of the three keys in SIDE_NAMES.
        for (t in m.thirds) Pointed(MoneyTexts.gate(t.gate), SIDE_NAMES.getValue(t.sideKey))
        // подписи сторон — по одной на сторону, в порядке SIDE_ORDER
        for (t in m.thirds.distinctBy { it.sideKey }.sortedBy { SIDE_ORDER.indexOf(it.sideKey) }) {
            val side = MoneyTexts.side(t)
            // A caption is shown only if the subject has text under that side's key.
            rememberSubject(side.subject)[side.key]?.let { Markup(it, color = Palette.textMuted, fontSize = 13) }
        }
        if (m.thirds.isNotEmpty()) { Body(MoneyTexts.thirdsFrame, STEP_SET); Ask(MoneyTexts.thirdsFrame) }
    }

    Section("Как решать о деньгах", "money", true) {
        Body(MoneyTexts.authority(chart), STEP_SET, true)
        Ask(MoneyTexts.authority(chart))
    }

    Section("Что делать с деньгами", "money", true) {
        Essence(MoneyTexts.steps)
        // The same sixth value gates the phase text inside the steps, so the steps match the cards
        // above.
        for ((title, keys) in stepGroups(m, sixth)) Steps(title, keys)
        Body(MoneyTexts.steps)
        Ask(MoneyTexts.steps)
    }

    Section("Как это устроено", "money", true) {
        Body(MoneyTexts.intro, includeTitle = true)
        Text("Ваш расклад", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.text, modifier = Modifier.padding(top = 6.dp))
        Facts {
            Fact("Тип", Names.of(chart.type))
            Fact("Эго", EGO_NAMES.getValue(m.ego))
            // The profile is shown as personality line over design line.
            Fact("Профиль", "${chart.profile.personality}/${chart.profile.design}")
            Fact("Авторитет", Names.of(chart.authority))
            if (m.split > 0) Fact("Определённость", Names.splitName(m.split))
            Fact("Определённые центры", names(m.tools))
            Fact("Открытые центры", names(m.markets))
            for (f in Flow.entries) Fact(FLOW_NAMES.getValue(f), flowWhere(m, f))
            // по каждому роду дела — его определённые каналы
            Fact("Род дела", kindsSummary(m))
            Fact(
                "Третьи линии",
                if (m.thirds.isEmpty()) "нет" else m.thirds.joinToString { "${it.gate} (${SIDE_NAMES.getValue(it.sideKey)})" },
            )
        }
    }
}

/** Три группы текстов, из которых собираются шаги. */
private fun stepGroups(m: MoneyProfile, phase: Int?): List<Pair<String, List<TextKey>>> {
    val chart = m.chart
    // The earn group collects the same keys the earning sections use, with the same conditions
    // (mix, split > 0), so every step has a matching card.
    val earn = buildList {
        add(MoneyTexts.type(m))
        add(MoneyTexts.ego(m))
        for (k in m.kinds) add(MoneyTexts.kind(k))
        for (f in Flow.entries) add(MoneyTexts.flow(f, m.state(f)))
        if (m.mix) add(MoneyTexts.mix)
        if (m.split > 0) add(MoneyTexts.definition(m.split))
    }
    val leaks = MoneyTexts.leaks(m)
    val decide = buildList {
        add(MoneyTexts.authority(chart))
        add(MoneyTexts.profile(chart))
        if (phase != null) add(MoneyTexts.sixth(phase))
        // Exactly one of the two thirds texts is added, mirroring the branch in the section above.
        add(if (m.thirds.isEmpty()) MoneyTexts.thirdsNone else MoneyTexts.thirdsFrame)
    }
    return listOf(
        "Как зарабатывать" to earn,
        "Где не терять" to leaks,
        "Как решать и учиться" to decide,
    )
}

/** Шаги группы — из раздела «Шаг» её текстов, по строке на текст. */
@Composable
private fun Steps(title: String, keys: List<TextKey>) {
    // Example: a STEP section "a\nb\n\n> note\n\nc" splits into blocks "a\nb", "> note" and "c".
    // The quote is dropped, leaving "a\nb c". A key with no text or no STEP section yields
    // nothing.
    val lines = keys.mapNotNull { key ->
        rememberSubject(key.subject)[key.key]
            ?.let { sectionOf(it, STEP) }
            ?.split(Regex("\\n\\s*\\n"))?.map { it.trim() }
            ?.filter { it.isNotEmpty() && !it.startsWith("> ") }
            ?.joinToString(" ")?.takeIf { it.isNotEmpty() }
    }
    // A group whose keys produced no lines is hidden entirely.
    if (lines.isNotEmpty())
        // Inner line breaks are collapsed, so each text becomes exactly one "- " list item; the
        // example above becomes "- a b c".
        Point(title) { Markup(lines.joinToString("\n") { "- ${it.replace(Regex("""\s*\n\s*"""), " ")}" }) }
}

/** Пункт-карточка из текста с заголовком ##; разделы шагов из текста вырезаны. */
@Composable
private fun Pointed(key: TextKey, label: String = "") {
    // A missing text renders nothing.
    val raw = rememberSubject(key.subject)[key.key] ?: return
    val text = withoutSections(raw, STEP_SET)
    val blocks = text.split(Regex("\\n\\s*\\n")).map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("> ") }
    // A heading counts only if the first block starts with "## "; quote blocks beginning "> " were
    // already removed.
    val head = blocks.firstOrNull()?.takeIf { it.startsWith("## ") }?.removePrefix("## ")
    // Without a heading, the remaining blocks are shown as plain markup, with no card and no
    // label.
    if (head == null) { Markup(blocks.joinToString("\n\n")); return }
    // A text made of only the heading gives a card with a title and no body.
    Point(head, label) { if (blocks.size > 1) Markup(blocks.drop(1).joinToString("\n\n")) }
}

/** Карточка открытого центра: текст о рынке и под ним — текст об утечке. */
@Composable
private fun Market(c: Center) {
    val key = MoneyTexts.market(c)
    val raw = rememberSubject(key.subject)[key.key] ?: return
    val blocks = withoutSections(raw, STEP_SET).split(Regex("\\n\\s*\\n")).map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("> ") }
    // Unlike Pointed, a text without a heading renders nothing here, and its leak text is skipped
    // too.
    val head = blocks.firstOrNull()?.takeIf { it.startsWith("## ") }?.removePrefix("## ") ?: return
    Point(head, centerTitle(c)) {
        if (blocks.size > 1) Markup(blocks.drop(1).joinToString("\n\n"))
        Body(MoneyTexts.leak(c), STEP_SET, true)
    }
}

/**
 * Returns "нет" for an empty list, otherwise the lowercased names joined with commas.
 */
private fun names(cs: List<Center>) =
    if (cs.isEmpty()) "нет" else cs.joinToString { Names.of(it).lowercase() }

private fun flowWhere(m: MoneyProfile, f: Flow): String {
    val d = m.chart.definition
    // Only channels of this flow's stream are considered.
    val channels = CHANNELS.filter { it.stream == f.stream }
    return when (m.state(f)) {
        FlowState.CHANNEL -> "замкнуто: " + channels.filter { it in d.definedChannels }.joinToString { it.key }
        // Both ends of every channel are gathered, then kept only if active, deduplicated and
        // sorted, so a gate shared by two channels appears once.
        FlowState.GATES -> "только ворота: " + channels.flatMap { listOf(it.a, it.b) }
            .filter { it in d.activeGates }.distinct().sorted().joinToString()
        FlowState.NONE -> "в карте нет"
    }
}

/**
 * Each kind is followed by the keys of the defined channels that kindOf maps to it, for example
 * "name (k1, k2)".
 */
private fun kindsSummary(m: MoneyProfile): String =
    if (m.kinds.isEmpty()) "нет" else
        m.kinds.joinToString { k ->
            val where = m.chart.definition.definedChannels
                .filter { MoneyProfile.kindOf(it) == k }.joinToString { it.key }
            "${KIND_NAMES.getValue(k)} ($where)"
        }

/**
 * getValue in the facts table throws for any Ego value missing from this map.
 */
internal val EGO_NAMES = mapOf(
    Ego.DEFINED to "определено", Ego.OPEN to "открыто", Ego.EMPTY to "полностью открыто",
)
/**
 * Used with getValue for every Flow entry, so each entry needs a name here.
 */
internal val FLOW_NAMES = mapOf(
    Flow.SENSITIVITY to "Чутьё «по справедливости»", Flow.INSTINCT to "Чутьё «выгодно»",
)
private val KIND_NAMES = mapOf(
    Kind.TRIBAL_VOICE to "Голос «мы»", Kind.DEFENSE to "Забота о своих",
    Kind.LOGIC to "Мастерство и проверка", Kind.ABSTRACT to "Опыт и новое",
    Kind.KNOWING to "Своё знание", Kind.CENTERING to "Свой путь",
    Kind.INTEGRATION to "Полное погружение",
)
/**
 * Keys must equal the sideKey strings, since the lookups use getValue.
 */
internal val SIDE_NAMES = mapOf(
    "design" to "помимо ума", "personality" to "в уме", "both" to "и в уме, и помимо ума",
)

/** Порядок, в котором выводятся подписи сторон. */
internal val SIDE_ORDER = listOf("design", "personality", "both")

/**
 * Indexed by the phase value, so it must stay in range 0–2.
 */
private val PHASE_NAMES = listOf("до крыши", "на крыше", "спуск с крыши")
