/*
 * Renders the fear section of a chart from a list of FearTouch values, worded either for the sky
 * (sky = true) or for another person. FearStory splits touches into shown links (HIT, PAIR, LOUD,
 * ABSENT) and quiet ones. For each shown touch it draws a heading, a text and gate lines, then
 * adds a summary of the quiet centers and an Ask built from the first shown touch. note and
 * gatesLine supply per-link captions for FearStory, while fearMirror and fearLayout build short
 * captions on their own without being called here.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.FearCenter
import hd.app.data.FearLink
import hd.app.data.FearTouch
import hd.app.data.PeopleTexts
import hd.app.data.TextKey
import hd.app.data.WeatherTexts
import hd.app.theme.Palette

/**
 * getValue throws for a kind missing from this map, so every FearCenter that reaches FearStory
 * needs an entry.
 */
val FEAR_HEAD = mapOf(
    FearCenter.SPLEEN to "Страх тела",
    FearCenter.SOLAR to "Нервозность чувств",
    FearCenter.AJNA to "Тревога ума",
)

/** Связи, при которых страх показывается отдельной ячейкой. */
private val SHOWN = setOf(FearLink.HIT, FearLink.PAIR, FearLink.LOUD, FearLink.ABSENT)

/**
 * Разбор страхов. [sky] — это обычный текст со словом «небо» вместо «этот человек».
 */
@Composable
fun FearStory(touches: List<FearTouch>, sky: Boolean) {
    // present and quiet partition touches with the same test, so each touch lands in exactly one
    // list and keeps its order.
    val present = touches.filter { it.link in SHOWN }
    val quiet = touches.filterNot { it.link in SHOWN }
    // The !! throws if the chosen text source returns null, so every shown touch needs a text in
    // WeatherTexts or PeopleTexts, depending on the mode.
    fun of(t: FearTouch): TextKey =
        if (sky) WeatherTexts.fears(t)!! else PeopleTexts.fears(t)!!

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no shown touch, only this one sentence appears: no cells, no quiet summary and no
        // Ask.
        if (present.isEmpty()) {
            Text(
                if (sky)
                    "В эти часы небо не включает ни страха тела, ни нервозности чувств, ни тревоги ума: то, что вас тревожит, — ваше, а не небесное."
                else
                    "Рядом с этим человеком ваши страхи не включаются: ни страх тела, ни нервозность чувств, ни тревога ума не становятся громче.",
                color = Palette.textMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        } else {
            present.forEach { touch ->
                CellHeading(FEAR_HEAD.getValue(touch.kind), note(touch, sky))
                TextPart(null, of(touch))
                // Per-gate explanations exist only in person mode; in sky mode gate names reach
                // the screen only through gatesLine.
                if (!sky) {
                    touch.hit.forEach { gate ->
                        GateLine(gate, "кажется вашей проблемой")
                        TextPart(null, PeopleTexts.fear(gate, FearLink.HIT))
                    }
                    touch.paired.forEach { gate ->
                        GateLine(gate, "ваши спящие ворота")
                        TextPart(null, PeopleTexts.fear(gate, FearLink.PAIR))
                    }
                }
                gatesLine(touch, sky)?.let {
                    Text(it, color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            // Lists the quiet centers' headings in lowercase with the default ", " separator; for
            // quiet SPLEEN and AJNA this gives "страх тела, тревога ума."
            if (quiet.isNotEmpty()) {
                Text(
                    if (sky) "Небо в эти часы не трогает: " +
                            quiet.joinToString { FEAR_HEAD.getValue(it.kind).lowercase() } + "."
                    else
                        "Рядом с этим человеком спокойны: " +
                            quiet.joinToString { FEAR_HEAD.getValue(it.kind).lowercase() } + ".",
                    color = Palette.textMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            // Ask uses only the first shown touch's text, so the order of touches decides which
            // question appears.
            Ask(of(present.first()))
        }
    }
}

@Composable
private fun GateLine(gate: Int, label: String) {
    Column(Modifier.padding(top = 4.dp)) {
        Text(fearLabel(gate), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/** Короткая пометка у заголовка ячейки — как именно вас коснулся канал. */
private fun note(t: FearTouch, sky: Boolean) = when (t.link) {
    FearLink.HIT -> "включается напрямую"
    FearLink.PAIR -> "через ваши спящие ворота"
    // The else branch covers ABSENT here, because STEADY and QUIET never reach note from
    // FearStory.
    FearLink.LOUD -> if (sky) "небо определяет ваш открытый центр" else "этот человек определяет ваш открытый центр"
    else -> "ваш центр определён"
}

/** Строка с воротами под текстом страха; null, если ворот нет или связь не описывается. */
private fun gatesLine(t: FearTouch, sky: Boolean): String? {
    // Each gate label has " · страх " replaced by " · ", and the labels are joined with commas.
    fun list(gs: List<Int>) = gs.joinToString { fearLabel(it).replace(" · страх ", " · ") }
    // Returns null when all three gate lists are empty, even if the link has a sentence below.
    if (t.brought.isEmpty() && t.hit.isEmpty() && t.paired.isEmpty()) return null
    // Sky branches are tested first, so the bare sky case catches ABSENT and any other link. In
    // person mode HIT and PAIR fall to null because GateLine has already shown their gates.
    return when {
        sky && t.link == FearLink.HIT ->
            "Небо приносит ${list(t.hit)} — то, что кажется вашей проблемой."
        sky && t.link == FearLink.PAIR -> "Небо приносит пару вашим ${list(t.paired)}."
        sky && t.link == FearLink.LOUD ->
            "Ворота неба в этом центре: ${list(t.brought)}."
        sky -> "Небо приносит страхи, которых в вас нет: ${list(t.brought)}."
        t.link == FearLink.LOUD ->
            "Страхи этого человека, что звучат в вас громче: ${list(t.brought)}."
        t.link == FearLink.ABSENT ->
            "Этот человек приносит страхи, которых в вас нет: ${list(t.brought)}."
        else -> null
    }
}

/**
 * Короткая строка о том, как трогает страх. Возвращает null для связей,
 *  которые не показываются (STEADY, QUIET).
 */
fun fearMirror(t: FearTouch): String? {
    // Uses the same label shortening as gatesLine, so both captions name gates the same way.
    fun list(gs: List<Int>) = gs.joinToString { fearLabel(it).replace(" · страх ", " · ") }
    return when (t.link) {
        FearLink.HIT -> "вы включаете напрямую: ${list(t.hit)} — кажется своей проблемой"
        FearLink.PAIR -> "через спящие ворота: ${list(t.paired)}"
        FearLink.LOUD -> "ваши страхи звучат громче: ${list(t.brought)}"
        FearLink.ABSENT -> "приносите страхи, которых нет: ${list(t.brought)}"
        else -> null
    }
}

/** Подпись конфигурации центра для данной связи. */
fun fearLayout(t: FearTouch): String = when (t.link) {
    // Gates appear here as bare numbers, unlike the fearLabel text used by fearMirror and
    // gatesLine.
    FearLink.HIT -> "открытый центр · приносит ${t.hit.joinToString()} к вашей паре"
    FearLink.PAIR -> "открытый центр · замыкает ваши ${t.paired.joinToString()}"
    FearLink.LOUD -> "открытый центр · определяет своим каналом"
    FearLink.ABSENT -> "определённый центр · приносит ${t.brought.joinToString()}"
    FearLink.STEADY -> "определённый центр · нового не приносит"
    FearLink.QUIET -> "открытый центр · не включает"
}
