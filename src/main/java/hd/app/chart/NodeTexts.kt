/*
 * Looks up and shows the dictionary texts about the nodes of one side, together with a predicate
 * that tells node planets apart. NodeTexts reads a short and a full text from the side's subject.
 * It shows a heading coloured for the side above whichever texts exist, or a placeholder line when
 * neither does.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Planet
import hd.engine.Side

/**
 * True only for the north and the south node.
 */
fun Planet.isNode(): Boolean = this == Planet.NORTH_NODE || this == Planet.SOUTH_NODE

/**
 * Тексты об узлах выбранной стороны: заголовок, короткий и полный текст из словаря.
 * Если в словаре нет ни одного из них, показывается заглушка.
 */
@Composable
internal fun NodeTexts(side: Side) {
    val subject = if (side == Side.DESIGN) "planet.nodes-design" else "planet.nodes-personality"
    val texts = rememberSubject(subject)
    val short = texts["$subject view=short"]
    val full = texts["$subject view=full"]
    // The heading is shown only when at least one text exists; if both are missing, only the
    // placeholder appears.
    if (short == null && full == null) {
        Text("Здесь будет рассказ об узлах.", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            if (side == Side.DESIGN) "Узлы дизайна" else "Узлы личности",
            color = if (side == Side.DESIGN) Palette.design else Palette.personality,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (short != null) {
            Text(short, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
        }
        // The full text goes through Markup, while the short text is plain Text.
        if (full != null) {
            Markup(full)
        }
    }
}
