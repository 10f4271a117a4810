package hd.app.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import java.time.Instant
import java.time.ZoneId

/**
 * Body text at 15sp, larger than the 13sp headings and messages.
 */
@Composable
private fun Lead(text: String) = Text(text, color = Palette.text, fontSize = 15.sp)

@Composable
private fun Heading(text: String) {
    // This gap separates each heading from the section above it.
    Spacer(Modifier.height(20.dp))
    Text(text, color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    HorizontalDivider(Modifier.padding(top = 6.dp, bottom = 10.dp), color = Palette.outline)
}

/** An inline problem / error message, if any. */
@Composable
private fun Problem(text: String?) {
    // On null nothing is drawn, so no space or top padding is reserved.
    if (text != null) Text(text, color = Palette.design, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
}

/** The standard full-width primary button. */
@Composable
private fun MainButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Colours are inverted: the fill uses the text colour and the label the background colour, so
    // the button stands out against the screen.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Palette.text, contentColor = Palette.background),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Checkbox colours taken from the palette. */
@Composable
fun checkboxColors(): CheckboxColors = CheckboxDefaults.colors(
    checkedColor = Palette.text,
    uncheckedColor = Palette.textMuted,
    checkmarkColor = Palette.background,
)

/** Formats an instant as a date in the system time zone. */
private fun day(instant: Instant): String = Formats.date.format(instant.atZone(ZoneId.systemDefault()))
