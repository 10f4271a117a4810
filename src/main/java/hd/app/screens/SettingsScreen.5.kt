/*
 * Builds a settings row for an alert toggle and a short caption for a fractal mark. AlertToggle
 * shows a title, a status line, an optional switch and a description. flip sends a switch change
 * through the platform alert-permission request before applying it. fractalNote joins the level,
 * body and mind arrows, pull text and an edge hint with " · ".
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.ThinSwitch
import hd.app.data.FractalLevel
import hd.app.data.FractalMark
import hd.app.data.KinWay
import hd.app.data.Pull
import hd.app.theme.Palette
import hd.app.theme.PlatformBits

@Composable
fun AlertToggle(
    title: String,
    value: String?,
    about: String,
    checked: Boolean,
    showSwitch: Boolean,
    freq: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status line uses value first, then freq, then on/off text from checked;
                // value=null, freq=null, checked=true gives "Включены". The color always follows
                // checked.
                Text(
                    value ?: freq ?: if (checked) "Включены" else "Выключены",
                    color = if (checked) Palette.text else Palette.textMuted,
                    fontSize = 13.sp,
                )
            }
            // Without showSwitch the row is read-only and onChange is never called from it.
            if (showSwitch) ThinSwitch(checked, onChange)
        }
        Text(
            about,
            color = Palette.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

// Turning alerts on asks for the permission first; a refusal is kept in [denied].
private fun Boolean.flip(setter: (Boolean) -> Unit, bits: PlatformBits, denied: MutableState<Boolean>) {
    // Turning off skips the request. setter(true) runs only inside the callback, so a refused
    // request leaves the setting as it was, and a later grant clears denied.
    if (!this) setter(false) else bits.askAlertPermission { granted ->
        denied.value = !granted
        if (granted) setter(true)
    }
}

/**
 * Pads to two digits, so 7 gives "07:00".
 */
private fun hourText(h: Int): String = "%02d:00".format(h)

/**
 * Короткая подпись к фрактальной отметке. null, если показывать нечего.
 */
fun fractalNote(m: FractalMark): String? {
    val parts = listOfNotNull(
        m.body?.let { "тело ${arrow(it)}" },
        m.mind?.let { "ум ${arrow(it)}" },
    )
    // FULL gets a head even with no body or mind part; any other level gets "фрактал" only if a
    // part exists.
    val head = when {
        m.level == FractalLevel.FULL -> "полный фрактал"
        parts.isNotEmpty()           -> "фрактал"
        else                         -> null
    }
    val side = when (m.pull) {
        Pull.OWN   -> "рядом ум звучит своим"
        Pull.AWAY  -> "рядом ум уходит от своего"
        Pull.NONE  -> null
    }
    // An edge hint needs a head; body=MINE, pull=NONE, edge=true gives "Фрактал · тело → · ≈
    // уточните его время".
    val bits = listOfNotNull(head) + parts + listOfNotNull(
        side,
        if (m.edge && head != null) "≈ уточните его время" else null,
    )
    // An empty join returns null.
    return bits.joinToString(" · ").takeIf { it.isNotEmpty() }
        ?.replaceFirstChar { it.uppercase() }
}

private fun arrow(w: KinWay) = when (w) {
    KinWay.MINE -> "→"
    KinWay.THEIRS -> "←"
    KinWay.BOTH -> "↔"
}
