/*
 * Renders the Profile tab of a chart. It shows a header with the two line roles and the cross
 * angle, an intro that needs a subscription, and then a column of collapsible sections whose
 * bodies are built from text lookups. Texts come from rememberSubject maps, looked up with key
 * strings built by the helper functions below, and multi-part bodies are joined as blocks with "##
 * " headings before they reach Markup. Each section gets its open state from sectionHead, its
 * clickable header row from Chevron and its animated body from Unfold. Two saveable states drive
 * opening, one for top-level sections and one for the nested sixth-line phases, while withPhase
 * and phaseText cut phase-specific subsections out of longer texts.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.LifePhases
import hd.app.theme.Palette
import hd.engine.CrossAngle
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Profile
import hd.engine.Side

private const val GIFT_TITLE = "Что ваш ум даёт другим"

private const val HEALTH_TITLE = "Тело и здоровье"

private const val OUTSIDE_TITLE = "Как это видно со стороны"

/**
 * Key of the section that holds the nested phase list; a requested section starting with "phase"
 * opens this one as well.
 */
private const val PHASES_KEY = "phases"

private const val PHASES_TITLE = "Фаза шестой линии"

private const val ROLE_ROAD = "Роль и дорога"

private const val SIGNS_TITLE = "Ловушки и указатели"

private const val STRATEGY_TITLE = "Кто из двоих решает"

private const val TUNE_TITLE = "Как они настроены у вас"

private const val TWO_TITLE = "Двое в вас: ум и тело"

/** Порядковые названия линий с первой по шестую. */
internal val ORDINAL = listOf("Первая", "Вторая", "Третья", "Четвёртая", "Пятая", "Шестая")

/**
 * Phase titles indexed 0..2, the same indexes that LifePhases.current and span use; phaseText
 * finds subsections by matching "## " plus one of these titles as a prefix.
 */
private val PHASES = listOf("До крыши", "На крыше", "Спуск с крыши")

/** Общие разделы профиля: ключ части текста и заголовок. */
internal val SECTIONS = listOf("work" to "В работе", "self" to "В реализации себя", "love" to "В отношениях")

/** Роли линий с первой по шестую. */
val LINE_ROLE =
    listOf("Исследователь", "Отшельник", "Мученик", "Оппортунист", "Еретик", "Ролевая модель")

/**
 * Вкладка "Профиль": заголовок, описание профиля и раскрывающиеся разделы.
 * Раздел [section] открывается сразу; ключи "phase…" открывают фазы шестой линии.
 */
@Composable
fun ProfileTab(
    profile: Profile,
    section: String? = null,
    phases: LifePhases? = null,
    type: HdType? = null,
    view: ChartView? = null,
) {
    // The texts map and both saved open states are keyed by this string, e.g. profile 4/6 gives
    // "profile.4-6", so switching to another profile resets which sections are open.
    val subject = "profile.${profile.personality}-${profile.design}"
    val texts = rememberSubject(subject)
    // Looks up a part of the profile text, e.g. part("intro") on profile 4/6 reads "profile.4-6
    // part=intro view=full"; the result is null when the map has no such entry.
    fun part(name: String): String? = texts["$subject part=$name view=full"]
    // Ключ фазы открывает общий раздел фаз, сама фаза хранится отдельно.
    val opened = rememberSaveable(subject) {
        // For section "phase2", this stores "phases" here and "phase2" in the phase state below,
        // so both the phase list and that phase start open; any other section is stored here
        // unchanged and phase stays null.
        mutableStateOf(if (section?.startsWith("phase") == true) PHASES_KEY else section)
    }
    val phase = rememberSaveable(subject) {
        mutableStateOf(if (section?.startsWith("phase") == true) section else null)
    }
    // The current phase is shown only when one of the two lines is 6; the nodes section below
    // still reads phases?.current without this check.
    val sixthLine = profile.personality == 6 || profile.design == 6
    val current = if (phases != null && sixthLine) phases.current else null
    TocAlwaysShown()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Профиль $profile",
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Lines serve as 1-based indexes into LINE_ROLE and ORDINAL, so each must lie in 1..6 or
        // the list lookup throws.
        Text(
            "${LINE_ROLE[profile.personality - 1]} / ${LINE_ROLE[profile.design - 1]} · ${angleOf(profile)}",
            color = Palette.textMuted,
            fontSize = 13.sp
        )
        if (current != null) {
            Text(
                "Сейчас у вас: ${PHASES[current].lowercase()}",
                color = Palette.lines,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        val unlocked = Account.unlocked
        val intro = part("intro")
        // Without a subscription the sections are still listed, each one showing ForSubscribers;
        // with a subscription but no intro text, the placeholder is shown and return@Column skips
        // every section below it.
        if (!unlocked) {
            Column(Modifier.padding(top = 8.dp, bottom = 6.dp)) {
                ForSubscribers("Описание профиля")
            }
        } else {
            if (intro == null) {
                Text(
                    "Описание скоро появится.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Palette.textMuted,
                    fontSize = 13.sp
                )
                return@Column
            } else {
                Column(Modifier.padding(top = 8.dp, bottom = 6.dp)) { Markup(intro) }
            }
        }

        HorizontalDivider(color = Palette.outline)

        // Угол креста: текст по ключу угла.
        val angleKey = when (profile.angle) {
            CrossAngle.RIGHT -> "right"
            CrossAngle.JUXTAPOSITION -> "juxtaposition"
            CrossAngle.LEFT -> "left"
            null -> null
        }
        val angleTexts = rememberSubject("profile.angle")
        if (angleKey != null) {
            // substringAfter keeps the text after the comma, so RIGHT gives the title "Угол:
            // личная судьба".
            val angleTitle = "Угол: ${angleOf(profile).substringAfter(", ")}"
            val angleHead = sectionHead("angle", angleTitle, opened)
            Chevron(angleTitle, angleHead)
            Unfold(angleHead) {
                // The text is dropped when locked, so a single ForSubscribers branch covers both a
                // missing text and a missing subscription.
                val text = angleTexts["profile.angle part=$angleKey view=full"]?.takeIf { unlocked }
                if (text == null) ForSubscribers("Раздел «Угол»") else Markup(text)
            }
        }

        // Тип выбирает текст о том, кто из двоих решает.
        val typePart = when (type) {
            HdType.MANIFESTOR -> "manifestor"
            // Both generator types share one strategy text.
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
            HdType.PROJECTOR -> "projector"
            HdType.REFLECTOR -> "reflector"
            null -> null
        }
        val twoTexts = rememberSubject("profile.two")
        val tuneTexts = rememberSubject("profile.tune")
        val twoHead = sectionHead("two", TWO_TITLE, opened)
        Chevron(TWO_TITLE, twoHead)
        Unfold(twoHead) {
            // Настройка зависит от того, совпадает ли цвет Солнца в обеих сторонах.
            val attunement = if (view == null) null else
                tuneTexts[tuneKey(view.sunColor(Side.PERSONALITY) == view.sunColor(Side.DESIGN))]
            // This text is read from the profile's own map, not from profile.two.
            val calling = typePart?.let { texts["$subject type=$it view=full"] }
            // Missing pieces are skipped, and each extra piece that is present gets its own "## "
            // heading; with no view and no type, only the intro remains, and with no pieces at all
            // the empty join becomes null.
            val text = listOfNotNull(
                twoTexts["profile.two part=intro view=full"],
                attunement?.let { "## $TUNE_TITLE\n\n$it" },
                calling?.let { "## $STRATEGY_TITLE\n\n$it" },
            ).joinToString("\n\n").takeIf { unlocked && it.isNotEmpty() }
            if (text == null) ForSubscribers("Раздел «$TWO_TITLE»") else Markup(text)
        }

        // Линия дизайна (тело) и линия личности (ум).
        val bodyLine = rememberSubject("line.${profile.design}")
        val mindLine = rememberSubject("line.${profile.personality}")
        // Цвет Солнца в каждой стороне выбирает тексты «со стороны» и «подарка».
        val bodySun = view?.sunColor(Side.DESIGN)
        val mindSun = view?.sunColor(Side.PERSONALITY)
        // Every part is optional: the outside text needs a view for the design Sun colour, while
        // the health text depends only on the line.
        val body = listOfNotNull(
            bodyLine["line.${profile.design} side=design view=full"],
            bodySun?.let {
                bodyLine[outsideKey(profile.design, it)]
            }?.let { "## $OUTSIDE_TITLE\n\n$it" },
            bodyLine[healthKey(profile.design)]?.let { "## $HEALTH_TITLE\n\n$it" },
        )
        val mind = listOfNotNull(
            mindLine["line.${profile.personality} side=personality view=full"],
            mindSun?.let {
                mindLine[giftKey(profile.personality, it)]
            }?.let { "## $GIFT_TITLE\n\n$it" },
        )
        val blocks = listOf(
            Triple("body", "${ORDINAL[profile.design - 1]} линия в теле", body),
            Triple("mind", "${ORDINAL[profile.personality - 1]} линия в уме", mind),
        )
        // Keys "body" and "mind" go through the shared opened state, so a requested section with
        // either name starts open.
        blocks.forEach { (key, title, parts) ->
            val head = sectionHead(key, title, opened)
            Chevron(title, head)
            Unfold(head) {
                val text = parts.joinToString("\n\n").takeIf { unlocked && parts.isNotEmpty() }
                if (text == null) ForSubscribers("Раздел «$title»") else Markup(text)
            }
        }

        if (sixthLine) {
            val phasesHead = sectionHead(PHASES_KEY, PHASES_TITLE, opened)
            Chevron(PHASES_TITLE, phasesHead)
            // details = true clips through tocClip but lets the expansion run unclipped, and it
            // uses less bottom padding because it contains nested headers.
            Unfold(phasesHead, details = true) {
                PHASES.forEachIndexed { index, title ->
                    if (index > 0) HorizontalDivider(color = Palette.outline)
                    // Phase heads use the separate phase state with keys phase0..phase2, so they
                    // open and close independently of the top-level sections.
                    val head = sectionHead("phase$index", title, phase)
                    Chevron(
                        title,
                        head,
                        span = phases?.span(index),
                        now = current == index,
                        nested = true,
                    )
                    // Nested bodies draw no closing divider; the loop instead draws one divider
                    // between consecutive phases.
                    Unfold(head, closingLine = false) {
                        // Each phase body is built from all three general profile parts, with each
                        // part cut down to this phase's subsection by phaseText.
                        val text = phaseText(
                            index,
                            SECTIONS.mapNotNull { (key, name) -> part(key)?.let { name to it } },
                        ).takeIf { unlocked && it.isNotEmpty() }
                        if (text == null) ForSubscribers("Раздел «$title»") else Markup(text)
                    }
                }
            }
        } else {
            // Три общих раздела профиля: работа, реализация, отношения.
            SECTIONS.forEach { (key, name) ->
                val head = sectionHead(key, name, opened)
                Chevron(name, head)
                Unfold(head) {
                    val text = part(key)?.takeIf { unlocked }
                    if (text == null) ForSubscribers("Раздел «$name»") else Markup(
                        text
                    )
                }
            }
        }

        val nodes = rememberSubject("profile.nodes")
        // The nodes section appears only when a chart view is present.
        if (view != null) {
            val nodesHead = sectionHead("nodes", ROLE_ROAD, opened)
            Chevron(ROLE_ROAD, nodesHead)
            Unfold(nodesHead) {
                // The order is design road, design role, personality road, personality role, then
                // the cross text for the pair; roleKey receives the other line as its profile
                // value.
                val text = listOfNotNull(
                    nodes[roadKey(profile.design, "design")],
                    nodes[roleKey(profile.design, profile.personality, "design")],
                    nodes[roadKey(profile.personality, "personality")],
                    nodes[roleKey(profile.personality, profile.design, "personality")],
                    nodes[crossKey(profile.design, profile.personality)],
                ).joinToString("\n\n") { withPhase(it, phases?.current) }
                    .takeIf { unlocked && it.isNotEmpty() }
                if (text == null) ForSubscribers("Раздел «$ROLE_ROAD»") else Markup(text)
            }
        }

        val signsHead = sectionHead("signs", SIGNS_TITLE, opened)
        Chevron(SIGNS_TITLE, signsHead)
        Unfold(signsHead) {
            val text = texts[signsKey(profile)]?.takeIf { unlocked }
            if (text == null) ForSubscribers("Раздел «$SIGNS_TITLE»") else Markup(
                text
            )
        }
    }
}

/**
 * Key for a line's road text on one side, e.g. roadKey(5, "design") gives "profile.nodes line=5
 * side=design view=full".
 */
fun roadKey(line: Int, side: String): String =
    "profile.nodes line=$line side=$side view=full"

fun roleKey(line: Int, role: Int, side: String): String =
    "profile.nodes line=$line profile=$role side=$side view=full"

fun crossKey(design: Int, personality: Int): String =
    "profile.nodes design=$design personality=$personality view=full"

/**
 * Takes the Sun activation of the given side and returns the colour of its position; first throws
 * NoSuchElementException if the chart has no such activation.
 */
fun ChartView.sunColor(side: Side): Int =
    chart.activations.first { it.planet == Planet.SUN && it.side == side }.position.color

/**
 * The outside and gift keys both include the Sun colour, so each colour of a line has its own
 * text.
 */
fun outsideKey(line: Int, color: Int): String =
    "line.$line color=$color part=outside side=design view=full"

fun healthKey(line: Int): String =
    "line.$line part=health side=design view=full"

fun giftKey(line: Int, color: Int): String =
    "line.$line color=$color part=gift side=personality view=full"

fun signsKey(profile: Profile): String =
    "profile.${profile.personality}-${profile.design} part=signs view=full"

/**
 * Equal Sun colours on both sides select the "same" text and different colours select "shift".
 */
fun tuneKey(same: Boolean): String =
    "profile.tune part=${if (same) "same" else "shift"} view=full"

/** Оставляет вступление текста и подраздел «## …» текущей фазы крыши, если он есть. */
fun withPhase(text: String, phase: Int?): String {
    // The lookahead splits before each line that starts with "## " without consuming it, so every
    // part after the first keeps its heading and the first part is the intro, which may be empty.
    val parts = Regex("(?m)^(?=## )").split(text)
    // A text with no subsections is returned as it is, without trimming.
    if (parts.size == 1) return text
    // A null phase keeps only the intro; otherwise the first subsection whose heading starts with
    // ROOF_PHASES[index] is taken, and its heading line is dropped.
    val chosen = phase?.let { index ->
        parts.drop(1).firstOrNull { it.startsWith("## ${ROOF_PHASES[index]}") }
    }?.substringAfter("\n")?.trim()
    // Blank pieces are filtered out, so an empty intro does not leave a leading blank block.
    return listOfNotNull(parts.first().trim(), chosen).filter { it.isNotEmpty() }.joinToString("\n\n")
}

@Composable
private fun Chevron(
    title: String,
    head: TocHead,
    span: String? = null,
    now: Boolean = false,
    nested: Boolean = false,
) {
    val open = head.open
    // The whole row is the click target; its anchor modifier and toggle action both come from the
    // head.
    Row(
        head.anchor.fillMaxWidth().clickable(onClick = head.toggle).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nested rows are one weight step lighter than top-level rows, and an open row is one step
        // heavier than a closed one.
        val weight = if (nested) {
            if (open) FontWeight.SemiBold else FontWeight.Normal
        } else {
            if (open) FontWeight.Bold else FontWeight.SemiBold
        }
        TocTitle(
            title,
            head.shape,
            open,
            if (nested) 14.sp else 15.sp,
            weight,
            Modifier.weight(1f),
        )
        if (now) {
            Text(
                "сейчас",
                Modifier.padding(end = 8.dp),
                color = Palette.lines,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        if (span != null) {
            Text(span, Modifier.padding(end = 6.dp), color = Palette.textMuted, fontSize = 12.sp)
        }
        Icon(
            if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            null,
            Modifier.size(20.dp),
            tint = Palette.textMuted,
        )
    }
}

@Composable
private fun Unfold(
    head: TocHead,
    details: Boolean = false,
    closingLine: Boolean = true,
    content: @Composable () -> Unit,
) {
    if (details) {
        AnimatedVisibility(
            head.open,
            Modifier.tocClip(),
            enter = expandVertically(tween(200), clip = false),
            exit = shrinkVertically(tween(160), clip = false),
        ) {
            Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 6.dp)) {
                TocBody(head, content)
            }
        }
    } else {
        AnimatedVisibility(
            head.open,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(160)),
        ) {
            Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 14.dp)) {
                TocBody(head, content)
            }
        }
    }
    // The divider is drawn whether or not the body is open, so every top-level header keeps a line
    // beneath it.
    if (closingLine) HorizontalDivider(color = Palette.outline)
}

/** Склеивает разделы: заголовок, вступление и подраздел нужной фазы из каждого текста. */
internal fun phaseText(phase: Int, sections: List<Pair<String, String>>): String =
    sections.joinToString("\n\n") { (title, text) ->
        val parts = Regex("(?m)^(?=## )").split(text)
        val intro = parts.first().trim()
        // Example: for phase 1 the text "Intro\n## На крыше\nX\n## Спуск с крыши\nY" under the
        // title "В работе" yields "## В работе\n\nIntro\n\nX"; a missing subsection leaves only
        // the title and the intro.
        val own = parts.drop(1).firstOrNull { it.startsWith("## ${PHASES[phase]}") }
            ?.substringAfter("\n")?.trim()
        listOf("## $title", intro, own ?: "").filter { it.isNotEmpty() }.joinToString("\n\n")
    }

/**
 * A null angle gives an empty string, and ProfileTab then shows no angle section at all.
 */
private fun angleOf(profile: Profile): String = when (profile.angle) {
    CrossAngle.RIGHT -> "правый угол, личная судьба"
    CrossAngle.JUXTAPOSITION -> "джакстапозиция, фиксированная судьба"
    CrossAngle.LEFT -> "левый угол, трансперсональная карма"
    null -> ""
}
