package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

// Optional note, then a titled article whose full text is fetched for the given subject.
@Composable
internal fun ArticleBelow(note: String?, body: Pair<String, String>?) {
    if (note != null) Markup(note)
    // With no body, only the note is drawn, with no heading or placeholder.
    if (body == null) return
    val (subject, section) = body
    val subjectReply = rememberSubject(subject)
    // A null here shows the placeholder below; any non-null value that is not a String makes this
    // cast throw.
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

/**
 * Up arrow when open, down when closed; it has no content description, so accessibility services
 * skip it.
 */
@Composable
private fun Arrow(open: Boolean) {
    Icon(
        if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        null, Modifier.size(20.dp), tint = Palette.textMuted
    )
}
