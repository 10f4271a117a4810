package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SavedChart
import hd.app.theme.Palette

@Composable
private fun PromoField(chart: SavedChart) {
    val scope = rememberCoroutineScope()
    // The state holders themselves, not just their values, are kept so promoFieldApply can read
    // and update the code, busy flag and result from outside this composable.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val result by resultState
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Text is uppercased on every change because KeyboardCapitalization is only a keyboard
            // hint and does not affect pasted text.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase() },
                modifier = Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Промокод") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { promoFieldApply(chart, scope, resultState, busyState, codeState) }))
            Spacer(Modifier.width(8.dp))
            // The label switches to an ellipsis while a request is running.
            BottomAction(if (busy) "…" else "Применить", onClick = {
                // Ignore taps while the code is empty or a request is already running
                if (code.isNotBlank() && !busy) {
                    promoFieldApply(chart, scope, resultState, busyState, codeState)
                }
            })
        }
        // Null means nothing has been applied yet; the boolean picks the colour of the message.
        result?.let { (ok, text) ->
            Text(text, color = if (ok) Palette.personB else Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
