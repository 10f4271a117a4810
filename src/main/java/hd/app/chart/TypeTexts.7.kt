package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Side

/**
 * The lookup key is the authority, the sorted cross laws and "view=…", joined by spaces, so the
 * order of crossLaws never matters. For example, "emo" with ["b","a"] gives "emo a b view=full".
 * It returns null when no text exists.
 */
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
 * Sets are compared by equality, so only a set holding exactly one side matches. An empty set
 * falls through to "both".
 */
private fun sideId(sides: Set<Side>) =
    when (sides) {
        setOf(Side.PERSONALITY) -> "personality"
        setOf(Side.DESIGN) -> "design"
        else -> "both"
    }

private fun sideLine(sides: Set<Side>): String =
    when (sides) {
        setOf(Side.PERSONALITY) -> "Это вы о себе знаете"
        setOf(Side.DESIGN) -> "Это работает помимо ума — вы этого не замечаете"
        else -> "Отчасти вы это о себе знаете, отчасти нет"
    }

@Composable
private fun CommonFold(common: String?) {
    if (common != null) Fold("Что такое авторитет", "auth-common") { Markup(common) }
}

@Composable
private fun LayerSub(s: String) = Text(s, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun LayerBody(body: String?) {
    if (body == null) Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
    else Column(modifier = Modifier.padding(bottom = 8.dp)) { Markup(body) }
}

@Composable
internal fun SacralGate(type: String, phrase: String, sides: Set<Side>? = null) {
    val id = "type.sacral.$type"
    val subject = rememberSubject(id)
    // A missing entry leaves body null, which shows the placeholder text.
    val body = subject["$id part=full view=full"]
    Text(phrase, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp), color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // A null sides skips the side line entirely.
    if (sides != null) Text(sideLine(sides), modifier = Modifier.padding(bottom = 6.dp), color = Palette.textMuted, fontSize = 12.sp)
    if (body == null) Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
    else Markup(body)
}
