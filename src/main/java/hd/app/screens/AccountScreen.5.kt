/*
 * Private building blocks for an account screen. LoginRow shows a title above a muted status line,
 * with a composable action supplied by the caller at the right end. MainButton draws a full-width
 * rounded button with one label. Both use Palette colors and fixed sizes, so rows and buttons
 * match wherever they are reused.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.AccountInfo
import hd.app.theme.Palette
import hd.app.theme.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun LoginRow(title: String, status: String, action: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column only the width left after the action is measured, so a
        // long title or status cannot push the action out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontSize = 13.sp)
            Text(status, color = Palette.textMuted, fontSize = 11.sp)
        }
        // The action is emitted last, so it sits at the row's end, centered against both text
        // lines.
        action()
    }
}

@Composable
private fun MainButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false, Button ignores clicks, so onClick only runs while the caller allows
    // it.
    Button(onClick = onClick, enabled = enabled,
        shape = RoundedCornerShape(10.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(9.dp),
        modifier = Modifier.fillMaxWidth()) { Text(text, fontSize = 13.sp) }
}
