package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchase
import hd.app.data.SavedChart
import hd.app.theme.Palette

@Composable
private fun RestoreField(purchase: Purchase, local: Boolean, onRestore: (SavedChart) -> Unit, showDivider: Boolean = true) {
    // Kept across recompositions only. It has no key, so a different purchase at this call site
    // keeps the typed name.
    var name by remember { mutableStateOf("") }
    // The same local flag goes to restored(), so the time shown here is the one the saved chart
    // gets.
    val bt = purchase.birth(local)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (showDivider) 16.dp else 0.dp, vertical = 8.dp)
    ) {
        Text(
            "Рождение: ${bt.format(Formats.dateTime)} (${Formats.utc(bt.offset)})",
            color = Palette.textMuted, fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Имя для сохранения") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (name.isNotBlank()) onRestore(purchase.restored(name, local)) }),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = { if (name.isNotBlank()) onRestore(purchase.restored(name, local)) },
                enabled = name.isNotBlank(),
            ) { Text("Сохранить") }
        }
        Text(
            "Город покупка не хранит: карта вернётся с часовым поясом рождения, " +
                "город можно указать в «Изменить».",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    if (showDivider) HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Palette.outline)
}
