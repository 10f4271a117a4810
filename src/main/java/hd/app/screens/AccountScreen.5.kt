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

// provider ids -> labels
private val PROVIDER_TITLES = mapOf("yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail")

@Composable
private fun Logins(info: AccountInfo, busy: Boolean,
                   onInfo: (AccountInfo) -> Unit, onBusy: (Boolean) -> Unit, onError: (String) -> Unit) {
    // runs a blocking account call off the main thread and hands the result on
    fun <T> act(onBusy: (Boolean) -> Unit, onError: (String) -> Unit, scope: CoroutineScope,
                call: () -> T, done: (T) -> Unit) {
        // Busy is set before launching so every button disables at once. The finally block clears
        // it even when the call throws.
        onBusy(true)
        scope.launch {
            try {
                // Only the call runs on the IO dispatcher. The done callback runs back in the
                // composition scope, where state can be written.
                val result = withContext(Dispatchers.IO) { call() }
                done(result)
            } catch (e: Exception) {
                // An exception without a message still shows a generic error.
                onError(e.message ?: "Ошибка")
            } finally {
                onBusy(false)
            }
        }
    }

    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    var providers by remember { mutableStateOf<List<String>>(emptyList()) }
    // the sign-in methods offered by the server; fetched only where OAuth is used
    LaunchedEffect(Unit) {
        // Without OAuth, providers stays empty, so rows come only from linked logins and none
        // offer "Привязать".
        if (Platform.current.oauth) providers = withContext(Dispatchers.IO) { Account.fetchProviders() }
    }
    var adding by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf(Account.emailHint ?: "") }
    var code by remember { mutableStateOf("") }
    var sentCode by remember { mutableStateOf(false) }

    // Email counts once, and an "email" entry in logins is skipped so it is not counted twice. For
    // example, email set and logins ["email", "vk"] gives 2.
    val methods = (if (info.email.isNotEmpty()) 1 else 0) + info.logins.count { it != "email" }

    Heading("Способы входа")
    LoginRow("Почта", info.email.ifEmpty { "не добавлена" }) {
        if (info.email.isEmpty() && !adding)
            TextButton({ adding = true }, enabled = !busy) { Text("+ Добавить") }
    }
    if (info.email.isEmpty()) {
        Text("Почта нужна для чеков и напоминаний перед продлением подписки: без неё подписка " +
             "оформляется без автопродления.",
            modifier = Modifier.padding(top = 4.dp), color = Palette.textMuted, fontSize = 12.sp)
    }
    if (adding) {
        OutlinedTextField(email, onValueChange = { email = it; onError("") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = !sentCode,
            label = { Text("Почта") },
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                keyboardType = androidx.compose.ui.text.input.KeyboardType.Email),
            singleLine = true)
        // The email field locks once the code is sent, so the code is checked against the same
        // address it was sent to.
        if (!sentCode) {
            MainButton("Получить код", email.isNotBlank() && !busy) {
                act(onBusy, onError, scope, { Account.emailStart(email.trim()) }) { sentCode = true }
            }
        } else {
            OutlinedTextField(code, onValueChange = { code = it; onError("") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("Код") },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                singleLine = true)
            // The code must be exactly 6 characters before it can be submitted.
            MainButton("Подтвердить", code.length == 6 && !busy) {
                act(onBusy, onError, scope, { Account.emailCheck(email.trim(), code) }) {
                    adding = false
                    onInfo(it)
                }
            }
            // Cancel returns to email entry and clears the code. The adding form stays open.
            TextButton({ sentCode = false; code = "" }) { Text("Отмена") }
        }
    }
    // email has its own row above; mail is shown together with VK
    for (p in (providers + info.logins)
            .filter { it != "email" && it != "mail" }
            .distinct()) {
        val linked = p in info.logins
        val title = when {
            // When the server offers mail, the VK row stands for both, since mail has no row of
            // its own.
            p == "vk" && "mail" in providers -> "VK ID / Mail"
            else -> PROVIDER_TITLES[p] ?: p
        }
        LoginRow(title, if (linked) "привязан" else "не привязан") {
            when {
                // Unlinking is offered only while another method remains, so the last way to sign
                // in cannot be removed.
                linked && methods > 1 ->
                    TextButton({ act(onBusy, onError, scope, { Account.unlink(p) }, onInfo) },
                        enabled = !busy) { Text("Отвязать") }
                // Only methods the server currently offers can be linked.
                !linked && p in providers ->
                    TextButton({ act(onBusy, onError, scope,
                            { Account.oauthStart(p, true, true) }) { url ->
                        try { uri.openUri(url) } catch (_: Throwable) {
                            // openUri throws when no app can handle the URL, so this is reported
                            // instead of crashing.
                            onError("Не открылся браузер")
                        }
                    } }, enabled = !busy) { Text("Привязать") }
            }
        }
    }
}

@Composable
private fun LoginRow(title: String, status: String, action: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the action to the right edge of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontSize = 13.sp)
            Text(status, color = Palette.textMuted, fontSize = 11.sp)
        }
        action()
    }
}

@Composable
private fun MainButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled,
        shape = RoundedCornerShape(10.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(9.dp),
        modifier = Modifier.fillMaxWidth()) { Text(text, fontSize = 13.sp) }
}

// VK ID error code -> the text shown to the user
private fun vkErrorText(code: String?): String = when (code) {
    "vk_token_expired" -> "Вход через VK ID устарел — попробуйте ещё раз"
    "vk_token_invalid" -> "VK ID не подтвердил вход — попробуйте ещё раз"
    "vk_email_conflict" -> "Почта VK связана с другим аккаунтом — войдите через него"
    "vk_mail_conflict" -> "Почта VK.com связана с другим аккаунтом — войдите через него"
    else -> "Не удалось войти через VK ID"
}
