package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sign-in emails: lists the stored logins and verifies a new one with the code sent to it.
@Composable
private fun Logins(
    logins: MutableState<List<String>>,
    onVerified: (List<String>) -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit
) {
    val scope = rememberCoroutineScope()
    val stored by logins
    var verifying by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }

    // Runs the action off the main thread; account errors are reported, busy is always cleared.
    fun <T> act(action: () -> T, after: (T) -> Unit) {
        onBusy(true)
        onError(null)
        scope.launch {
            try {
                // Only action runs on the IO dispatcher; after resumes in the composition's scope,
                // so it may write state. If the scope is cancelled when this leaves composition,
                // after is skipped but finally still clears busy.
                after(withContext(Dispatchers.IO) { action() })
            } catch (ex: AccountError) {
                onError(ex.message)
            } finally {
                onBusy(false)
            }
        }
    }

    LoginRow("Sign-in emails", "${stored.size} stored") {
        Action(if (expanded) "Hide" else "Show", onClick = { expanded = !expanded }) {}
    }
    if (expanded) {
        stored.forEach { LoginRow(it, "sign-in email") {} }
    }
    if (!verifying) {
        LoginRow("Add a sign-in email", "verify it with the code sent to it") {
            Action("Add", onClick = { verifying = true }) {}
        }
    } else {
        LoginRow("Email", "the address the code was sent to") {
            BasicTextField(
                value = email,
                onValueChange = {
                    email = it
                    onError(null)
                },
                singleLine = true, textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
                cursorBrush = SolidColor(Palette.text),
                modifier = Modifier.widthIn(min = 160.dp)
            )
        }
        LoginRow("Verification code", "six digits from the email") {
            BasicTextField(
                value = code,
                onValueChange = { typed ->
                    code = typed.filter { it.isDigit() }.take(6)
                    onError(null)
                },
                singleLine = true, textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
                cursorBrush = SolidColor(Palette.text),
                modifier = Modifier.widthIn(min = 160.dp)
            )
        }
        LoginRow("Verify", "verifying activates the email") {
            Action("Verify",
                onClick = {
                    act({ Account.emailVerify(email.trim(), code) }) { fresh ->
                        onVerified(fresh)
                        // Left unchanged on error, so the form stays open with the typed text for
                        // a retry.
                        verifying = false
                    }
                }) {}
        }
    }
}

@Composable
private fun LoginRow(title: String, detail: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the text column all spare width, pushing the trailing content to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 14.sp)
            Text(detail, color = Palette.textMuted, fontSize = 12.sp)
        }
        trailing()
    }
    HorizontalDivider(color = Palette.outline)
}
