/*
 * Renders a tab for the gates that appear in the dream chart but not in the waking chart: a
 * headline, an intro, a shared section on how the weak point throws the user off, then one
 * foldable card per gate. Texts come from subjects loaded with rememberSubject and are looked up
 * by keys shaped like "subject part=X view=full"; a missing key usually just skips its block. Paid
 * content renders only while Account.unlocked is true, and ForSubscribers placeholders stand in
 * otherwise. WeakPointBody fills each card in a fixed order: core, center state, cases, authority
 * accent, then activations by line and side.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.DreamLayers
import hd.app.data.WeakPoints
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.DreamChart
import hd.engine.Side

private const val SELF_TITLE = "Как слабая точка сбивает вас"

// Подписи ворот и линий для заголовков карточек.
private val GATE_KEY = mapOf(
    20 to "Зрение", 57 to "Настройка", 8 to "Тьма", 1 to "Радость",
    53 to "Полёт", 42 to "Умирание", 5 to "Время", 38 to "Агрессия",
    28 to "Страх", 27 to "Жажда", 50 to "Секс", 15 to "Хаос"
)
/**
 * Keyed by line numbers 1 to 6. Lookups use getValue, so a line outside that range throws instead
 * of rendering.
 */
private val LINE_NAME = mapOf(
    1 to "Тайны", 2 to "Обладание", 3 to "Смятение",
    4 to "Одержимость", 5 to "Фантазия", 6 to "Видение"
)

@Composable
fun WeakPointTab(waking: Chart, dream: DreamChart) {
    // Weak points are recomputed only when waking or dream changes, not on every recomposition.
    val points = remember(waking, dream) { WeakPoints.of(waking, dream) }
    // Read here and used both for the shared section and for every gate card below.
    val unlocked = Account.unlocked
    val all = rememberSubject("dream.weak.all")
    val caseTexts = rememberSubject("dream.weak.case")

    TocAlwaysShown()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // GATE_KEY.getValue throws for a gate outside its twelve keys, so the headline fails
        // rather than showing a bare number.
        Text(
            if (points.isEmpty()) "Слабая точка не выражена"
            else "Слабая точка: " + points.joinToString(", ") {
                "${it.gate} · ${GATE_KEY.getValue(it.gate)}"
            },
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            if (points.isEmpty()) "Во сне не появляется ворот, которых нет днём"
            else "Ворота сна, которых нет в вашей дневной карте",
            color = Palette.textMuted,
            fontSize = 13.sp
        )
        all["dream.weak.all part=intro view=full"]?.let {
            Column(Modifier.padding(top = 8.dp, bottom = 6.dp), horizontalAlignment = Alignment.Start) {
                Markup(it)
            }
        }

        // With no points, only the empty-state text follows: no divider, shared section or cards.
        if (points.isEmpty()) {
            all["dream.weak.all part=empty view=full"]?.let { Markup(it, Palette.textMuted) }
        } else {
            HorizontalDivider(Modifier.padding(top = 8.dp), color = Palette.outline)

            // Раздел «Как слабая точка сбивает вас» — общий, до пунктов ворот
            // (subject dream.weak.all).
            val typeText =
                all["dream.weak.all part=${DreamLayers.typeKey(waking.type)} view=full"]
            // authorityPart can return null, and then only the type text is shown.
            val authText =
                DreamLayers.authorityPart(waking.authority)?.let { all["dream.weak.all part=$it view=full"] }
            PairFold(SELF_TITLE, "weak-self") {
                // The placeholder appears when the account is locked or the type text is missing,
                // so the authority text never shows on its own.
                if (unlocked && typeText != null) {
                    Markup(typeText)
                    if (authText != null) Markup(authText)
                } else ForSubscribers("Раздел «Как слабая точка сбивает вас»")
            }

            points.forEachIndexed { i, p ->
                val actTags = p.acts.map { "${it.gate}.${it.line}" }.distinct()
                // For example, acts 20.3 and 20.5 on a lunar point that closes a channel give the
                // suffix "20.3 · 20.5 · дизайн сна · сон замыкает канал".
                val toc = actTags.joinToString(" · ") +
                    (if (p.lunar) " · дизайн сна" else " · личность") +
                    (if (p.channel) " · сон замыкает канал" else "")
                // The key "weak-N" is unique per gate, and the last card gets no divider.
                PairFold(
                    "${p.gate} · ${GATE_KEY.getValue(p.gate)}", "weak-${p.gate}",
                    suffix = toc,
                    divider = i != points.lastIndex
                ) {
                    if (unlocked)
                        // part is null when weakInAuthority gives no accent, and WeakPointBody
                        // then skips that block.
                        WeakPointBody(point = p, texts = caseTexts,
                            part = DreamLayers.weakInAuthority(p.gate, waking.authority))
                    else ForSubscribers("Слабая точка ${p.gate}")
                }
            }
        }
    }
}

/** Содержимое карточки ворот сна: ядро → открытый или определённый центр →
 *  кейсы → акцент по авторитету → активации по линиям и сторонам. */
@Composable
private fun WeakPointBody(point: WeakPoints.Point, texts: Map<String, String>, part: String?) {
    val gateTexts = rememberSubject("dream.weak.${point.gate}")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        gateTexts["dream.weak.${point.gate} part=core view=full"]?.let { Markup(it) }
        // A point chooses exactly one of the two parts, "defined" or "open", based on
        // centerDefined.
        gateTexts["dream.weak.${point.gate} part=${if (point.centerDefined) "defined" else "open"} view=full"]
            ?.let { Markup(it) }
        // Cases render in the point's order, and a case with no text is skipped silently.
        point.cases.forEach { texts["dream.weak.case part=$it view=full"]?.let { t -> Markup(t) } }
        part?.let { gateTexts["dream.weak.${point.gate} part=$it view=full"]?.let { v -> Markup(v) } }
        // Активации, сгруппированные по линии и стороне, — каждая со своей
        // темой (subject dream.line.N).
        val byLineAndSide = point.acts.groupBy { it.line to it.side }
        // groupBy keeps first-appearance order, so headings follow the order of acts, and several
        // acts on the same line and side yield one heading.
        byLineAndSide.keys.forEach { (ln, side) ->
            val line = rememberSubject("dream.line.$ln")
            // Any side other than PERSONALITY maps to "scape". The heading is drawn only when the
            // text exists, so there are no headings without a body.
            line["dream.line.$ln part=${if (side == Side.PERSONALITY) "persona" else "scape"} view=full"]?.let {
                Text(
                    "${point.gate}.$ln · ${LINE_NAME.getValue(ln)} · " +
                        (if (side == Side.PERSONALITY) "вы во сне" else "мир сна"),
                    color = Palette.side(side),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                Markup(it)
            }
        }
    }
}
