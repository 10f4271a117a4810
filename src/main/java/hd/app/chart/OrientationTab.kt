/*
 * Renders the "Базовая ориентация" tab in Compose. OrientationTab builds a mind Orientation from
 * the chart's personality side and a body Orientation from its design side, then lays out text
 * sections and a summary of facts. Texts are looked up by key through rememberSubject and drawn
 * with Markup: TextStory and TextPart show short facets, while Texted splits a full text at "## "
 * headings into Folds. Section wraps its content in a bold, collapsible Fold and provides
 * LocalFlatFolds to it. Nested Folds therefore render either as plain headed text or as
 * table-of-contents entries whose state comes from tocHead.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Orientation
import hd.app.data.OrientationTexts
import hd.app.data.TextKey
import hd.app.data.sunBaseShift
import hd.app.theme.Palette
import hd.engine.Side

import kotlin.math.abs

const val ORIENTATION_TAB = "Базовая ориентация"

/**
 * Both maps cover base numbers 1..5 only; Layout reads them with getValue, so any other sun base
 * throws.
 */
private val QUESTION = mapOf(1 to "где?", 2 to "что?", 3 to "когда?", 4 to "почему?", 5 to "кто?")
private val SENSE = mapOf(1 to "зрение", 2 to "вкус", 3 to "прикосновение", 4 to "запах", 5 to "звук")

val LocalFoldsOpen = staticCompositionLocalOf { false }

/** Когда true, [Fold] рисует заголовок и тело сплошным текстом, без сворачивания. */
val LocalFlatFolds = compositionLocalOf { false }

/**
 * Вкладка «Базовая ориентация»: ум (сторона личности) и тело (сторона дизайна).
 * Без подписки показывается только вступление и замок.
 */
@Composable
fun OrientationTab(view: ChartView, unlocked: Boolean = Account.unlocked) {
    val chart = view.chart
    // Keyed on chart, so both orientations and the shifts are recomputed only when the chart
    // object changes.
    val mind = remember(chart) { Orientation.of(chart, Side.PERSONALITY) }
    val body = remember(chart) { Orientation.of(chart, Side.DESIGN) }
    // The first element is the design shift and the second is the personality shift.
    val shifts = remember(chart) { sunBaseShift(chart, Side.DESIGN) to sunBaseShift(chart, Side.PERSONALITY) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Самый глубокий слой карты: какой вопрос ваш ум задаёт миру и куда смотрит, " +
                "как живёт ваше тело и где ему хорошо, что не ваше — и кто вас слышит. " +
                "Это видно, когда вы живёте по своей стратегии и авторитету.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
        )
        // The intro text above is drawn before this check, so locked users see it together with
        // the subscriber gate; the return inside the inline Column exits OrientationTab itself.
        if (!unlocked) {
            ForSubscribers("Базовая ориентация")
            return
        }
        // If either side's orientation is null, only the intro is rendered.
        if (mind == null || body == null) return
        // Предупреждение, если Солнце личности стоит у самой границы базы.
        shifts.second?.let { shift ->
            val dir = if (shift.minutes > 0) "позже" else "раньше"
            Text(
                "Вы родились у самой границы: если время рождения на " +
                    "${minutes(abs(shift.minutes))} $dir, описание ума и тела будет другим. " +
                    "Сверьтесь ползунком на «Карте».",
                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
            )
        }
        // flat = true only affects Folds nested inside the section; the section heading itself
        // stays collapsible.
        Section("Как устроен ваш ум", flat = true) {
            TextStory(
                OrientationTexts.mind(mind),
                "Куда смотрит ваш взгляд" to OrientationTexts.view(mind),
                "Из чего питается ваш ум" to OrientationTexts.kind(mind),
                null to OrientationTexts.shade(mind),
            )
        }
        // The value returned by OrientationStory(body) is called immediately as a composable.
        Section("Как живёт ваше тело", flat = true) { OrientationStory(body)() }
        Section("Что не ваше — и это нормально", flat = true) {
            TextStory(
                OrientationTexts.disinterest(mind),
                "Что отвергает тело" to OrientationTexts.rejects(body),
            )
        }
        Section("Как тело и ум слышат друг друга", flat = true) {
            TextStory(
                OrientationTexts.shift(body, mind),
                "Как сигналы тела доходят до ума" to OrientationTexts.bridge(mind),
                "Как ум учится доверять телу" to OrientationTexts.bridge(body),
            )
        }
        Section("Кто вас слышит", flat = true) {
            Texted(OrientationTexts.heard(mind))
        }
        Section("Как это устроено", flat = true) {
            Texted(OrientationTexts.how)
            Layout(mind, body)
        }
    }
}

/** Главный текст с вопросом, под ним подписанные фасеты; пары без ключа пропускаются. */
@Composable
fun TextStory(main: TextKey, vararg parts: Pair<String?, TextKey?>) = WithQuestion(main) {
    // A pair with a null TextKey is skipped; a null label, as with the shade facet, renders the
    // text without a heading.
    parts.forEach { (label, value) -> value?.let { TextPart(label, it) } }
}

/**
 * Фасет под необязательной подписью: абзацы без пустых и без цитат «> » склеиваются в один Markup.
 * Если текста нет, ничего не рисуется.
 */
@Composable
fun TextPart(label: String?, key: TextKey) {
    // A missing entry for key.key returns early and draws nothing, not even the label.
    val md = rememberSubject(key.subject)[key.key] ?: return
    // The split treats whitespace-only lines as blank. For example "A\n\n> q\n\nB" keeps "A" and
    // "B", which are rejoined at 134 as "A\n\nB".
    val blocks = md.split(Regex("\\n\\s*\\n")).map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("> ") }
    if (blocks.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        label?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp),
                color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Markup(blocks.joinToString("\n\n"))
    }
}

/**
 * Counts ending in 1 (not 11) take "минуту", those ending in 2-4 (not 12-14) take "минуты",
 * and every other count, for example 5 or 11, gets "минут".
 */
private fun minutes(n: Int) = when {
    // Traced: 21 gives "21 минуту", 22 gives "22 минуты", 112 gives "112 минут" because 112 % 100
    // = 12.
    n % 10 == 1 && n % 100 != 11 -> "$n минуту"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n минуты"
    else -> "$n минут"
}

/** Сводка расчёта: базы, связи и узлы ума и тела. */
@Composable
private fun Layout(mind: Orientation, body: Orientation) {
    Text("Ваш расклад", modifier = Modifier.padding(top = 6.dp),
        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // The mind line joins the question word, the sense and the base notes with " · ", while the
    // body line at 166 carries only the notes.
    Fact(
        "Ум — Солнце и Земля личности",
        "${baseLabel(Side.PERSONALITY, mind.sun)} — ${
            (listOf(QUESTION.getValue(mind.sun), SENSE.getValue(mind.sun)) +
                baseNotes(Side.PERSONALITY, mind.sun)).joinToString(" · ")}",
    )
    Fact(
        "Уму не интересно — без прямой связи",
        mind.unlinked.joinToString { baseLabel(Side.PERSONALITY, it) }.ifEmpty { "ничего: база в центре связана со всеми" },
    )
    Fact("С чем у ума есть связь", linked(Side.PERSONALITY, mind))
    Fact("Взгляд — Северный узел личности", baseLabel(Side.PERSONALITY, mind.main))
    Fact("Вид ориентации ума", orientationWords(mind))
    Fact(
        "Тело — Солнце и Земля дизайна",
        "${baseLabel(Side.DESIGN, body.sun)} — ${baseNotes(Side.DESIGN, body.sun).joinToString(" · ")}",
    )
    Fact(
        "Тело отвергает — без прямой связи",
        body.unlinked.joinToString { baseLabel(Side.DESIGN, it) }.ifEmpty { "ничего: база в центре связана со всеми" },
    )
    Fact("С чем у тела есть связь", linked(Side.DESIGN, body))
    Fact("Место — Южный узел дизайна", baseLabel(Side.DESIGN, body.main))
    Fact("Вид ориентации тела", orientationWords(body))
    Fact("Узел связи тела — Северный узел дизайна, на схеме ума", mind.bridge())
    Fact("Узел связи ума — Южный узел личности, на схеме тела", body.bridge())
    // The link words are computed on the personality side, going from the body's sun base to the
    // mind's sun base.
    Fact(
        "База тела → база ума",
        "${body.sun} → ${mind.sun} · ${linkWords(Side.PERSONALITY, body.sun, mind.sun)}",
    )
    // (sun % 5) + 1 steps to the next base cyclically: sun 3 gives 4, and sun 5 wraps to 1.
    Fact("Вас слышит база личности", baseLabel(Side.PERSONALITY, (mind.sun % 5) + 1))
}

/** Полный текст по ключу фасета. */
@Composable
fun Texted(key: TextKey) = Texted(key.subject, key.facets)

/**
 * Полный текст (фасет view=full): вступление сразу, дальше разделы по «## Заголовок»,
 * каждый в своей [Fold].
 */
@Composable
fun Texted(subject: String, facets: String) {
    // The full text is stored under "$subject $facets view=full"; if it is absent, nothing is
    // drawn.
    val md = rememberSubject(subject)["$subject $facets view=full"] ?: return
    // (?m) lets ^ match at every line start, so each "## " heading starts a new part; the first
    // part is the text before any heading.
    val parts = md.split(Regex("(?m)^## "))
    Column(verticalArrangement = Arrangement.Top) {
        // The intro is skipped when it trims to empty, for example when the text begins directly
        // with a heading.
        parts.first().trim().takeIf { it.isNotEmpty() }?.let { Markup(it) }
        parts.drop(1).forEach { part ->
            val title = part.substringBefore('\n').trim()
            // The key combines subject, facets and title, so each heading keeps its own open
            // state; these folds use size 14 and are not bold.
            Fold(title, "$subject $facets $title", 14, false) {
                Markup(part.substringAfter('\n', "").trim())
            }
        }
    }
}

/**
 * Полка с заголовком. В плоском режиме заголовок и тело идут сплошным текстом;
 * иначе заголовок — пункт оглавления с шевроном, а тело раскрывается по нажатию.
 */
@Composable
fun Fold(
    title: String, key: String, size: Int, bold: Boolean,
    flat: Boolean = LocalFlatFolds.current, content: @Composable () -> Unit,
) {
    // The flat path never calls tocHead, so no open state or anchor is created for it.
    if (flat) {
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                color = Palette.text, fontSize = size.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            )
            content()
        }
        return
    }
    // tocHead supplies the open flag, toggle, anchor and shape that drive both the chevron row and
    // the animated body.
    val head = tocHead(key, title)
    Column(Modifier.fillMaxWidth()) {
        Chevroned(title, head.open, head.toggle, head.anchor, size, bold, shape = head.shape)
        // Both transitions pass clip = false, so any clipping of the sliding content comes from
        // Modifier.tocClip.
        AnimatedVisibility(
            head.open,
            Modifier.tocClip(),
            enter = expandVertically(tween(200), clip = false),
            exit = shrinkVertically(tween(160), clip = false),
        ) {
            Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TocBody(head) { content() }
            }
        }
    }
}

/**
 * Раздел вкладки: необязательный разделитель сверху и полка с жирным заголовком.
 * [flat] передаётся вложенным полкам через [LocalFlatFolds].
 */
@Composable
fun Section(
    title: String, key: String = "orientation",
    flat: Boolean = false, divider: Boolean = true, content: @Composable () -> Unit,
) {
    TocAlwaysShown()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        if (divider) HorizontalDivider(color = Palette.outline)
        // The section's own Fold always gets flat = false, so a section is collapsible even when
        // flat is true; flat only reaches the content through LocalFlatFolds. With the default
        // key, the fold key reads like "orientation-section Кто вас слышит".
        Fold(title, "$key-section $title", 15, true, false) {
            CompositionLocalProvider(LocalFlatFolds provides flat, content = content)
        }
    }
}

/** Пункт справки: подпись приглушённым цветом, значение под ней. */
@Composable
fun Fact(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            label,
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )
        Text(
            value,
            color = Palette.text, fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}

/** Базы, связанные с базой Солнца, с подписью вида связи. */
private fun linked(side: Side, o: Orientation) = (1..5)
    .filter { it != o.sun && o.linkedToSun(it) }
    .joinToString { "${baseLabel(side, it)} (${linkWords(side, o.sun, it)})" }

/** База узла связи и её отношение к базе Солнца. */
private fun Orientation.bridge(): String {
    // When the node falls in the sun's own base, no link words are produced; otherwise linkWords
    // describes the link from the sun base to the node base on this orientation's side.
    val over = if (link == sun) "в той же базе, что Солнце"
        else "с Солнцем ($sun): ${linkWords(side, sun, link)}"
    // The result reads as the node's base label, a dash, and then the relation to the sun.
    return "${baseLabel(side, link)} — $over"
}
