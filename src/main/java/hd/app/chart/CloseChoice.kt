/*
 * Shows a confirmation dialog for marking a saved chart's person as "close", explaining what
 * access this opens and from which date the choice can be changed. The confirm action is gated by
 * a consent checkbox held in local state. "Да" calls onConfirm only while that box is ticked. A
 * back press, a tap outside the dialog or "Отмена" calls onDismiss.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.SavedChart
import hd.app.screens.checkboxColors
import hd.app.screens.Formats
import hd.app.theme.Palette

import java.time.LocalDate

/**
 * Day offset added to today's date to get the date shown as when the choice can next be changed;
 * here it only feeds the displayed text.
 */
internal const val CLOSE_LOCK_DAYS = 30L

// Отметить человека как «Близкий» — только с подтверждением согласия; показывает дату, с которой выбор можно сменить.
@Composable
internal fun CloseConfirm(chart: SavedChart, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Computed from the device's current date on each recomposition, so the shown date is 30 days
    // after the day the dialog is drawn.
    val canChangeOn = LocalDate.now().plusDays(CLOSE_LOCK_DAYS).format(Formats.date)
    // remember keeps the flag across recompositions, but it starts as false each time the dialog
    // enters composition again.
    val agree = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Близкий человек — «${chart.name}»", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                // Interpolates the chart name twice and the computed change date into one message.
                Text(
                    "Вам откроются ваша пара целиком и транзиты пары, а во «Влиянии окружения» — этот человек. " +
                        "Личная расшифровка карты «${chart.name}» сюда не входит.\n\n" +
                        "Сменить близкого человека можно будет с $canChangeOn.",
                    fontSize = 14.sp, lineHeight = 20.sp,
                )
                // The whole row toggles consent, so tapping the label works too; the Checkbox also
                // updates the same state through its own callback.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clickable { agree.value = !agree.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = agree.value,
                        onCheckedChange = { agree.value = it },
                        colors = checkboxColors(),
                    )
                    Text(
                        "Подтверждаю согласие этого человека на хранение даты и времени его рождения в My Design",
                        color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (agree.value) onConfirm() },
                enabled = agree.value,
            ) {
                // The label turns muted while consent is unticked, matching the disabled button.
                Text("Да", color = if (agree.value) Palette.text else Palette.textMuted, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = Palette.textMuted) } },
        containerColor = Palette.surface,
    )
}
