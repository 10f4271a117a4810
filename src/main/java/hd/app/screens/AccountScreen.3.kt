package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.LoginLink
import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.data.AccountInfo
import hd.app.data.Binding
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Названия провайдеров входа для строки «Вы вошли через …».
private val PROVIDER_TITLES = mapOf("yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail")

/** Блок для вошедшего пользователя. */
@Composable
private fun SignedIn(email: String, charts: List<SavedChart>, onAction: () -> Unit) {
    var info by remember { mutableStateOf<AccountInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Подтверждение удаления: действие необратимое.
    var confirmDelete by remember { mutableStateOf(false) }
    // Идёт вход или удаление.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on email, so account info reloads when the signed-in email changes. Only AccountError
    // is caught and shown.
    LaunchedEffect(email) {
        try { info = withContext(Dispatchers.IO) { Account.info() } }
        catch (e: AccountError) { error = e.message }
    }

    // Возврат с входа: тикет либо ошибка приходят сюда сами. Обмен — тоже на IO.
    LaunchedEffect(LoginLink.ticket, LoginLink.error) {
        // Both values are read and cleared before any work. Clearing changes the keys and
        // relaunches this effect, which then returns at the null check, so each return from login
        // is handled only once.
        val ticket = LoginLink.ticket
        val failed = LoginLink.error
        if (ticket == null && failed == null) return@LaunchedEffect
        LoginLink.ticket = null
        LoginLink.error = null
        // An error with no ticket means login failed. The pending login state is dropped and the
        // error is shown.
        if (ticket == null) {
            Account.oauthForget()
            error = returnError(failed)
            return@LaunchedEffect
        }
        busy = true; error = null
        try {
            // The exchange and the reload share one IO block, so info is replaced only after the
            // exchange succeeds. On AccountError, the old info stays.
            info = withContext(Dispatchers.IO) {
                Account.exchangeTicket(ticket)
                Account.info()
            }
        }
        catch (e: AccountError) { error = e.message }
        finally { busy = false }
    }

    // Until info loads, current is 0 and the device list is empty, so no rows are drawn.
    val current = info?.current ?: 0L
    val devices = info?.devices ?: emptyList()

    // The first login method other than "email" is used. A provider missing from PROVIDER_TITLES
    // gives null, and the generic wording is shown.
    val through = info?.logins?.firstOrNull { it != "email" }
        ?.let { PROVIDER_TITLES[it] }

    // An empty email means the account was entered through a provider only.
    Lead(
        if (email.isEmpty())
            "Вы вошли через ${through ?: "Яндекс ID или VK ID"}"
        else "Вы вошли как $email",
    )
    // The account number is shown only when it is positive.
    info?.number?.takeIf { it > 0 }?.let { n ->
        Text(
            "Номер учётной записи: $n — назовите его в письме в поддержку.",
            color = Palette.textMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    Heading("Покупки")
    val sub = Purchases.subscription?.takeIf { it.active }
    Text(
        if (sub != null) "Подписка на свою карту до ${day(sub.until!!)}."
        else "Подписки нет. Подписка на свою карту и расшифровки людей, пар и циклов оформляются в приложении.",
        color = Palette.text,
        fontSize = 14.sp,
    )
    TextButton(
        onClick = onAction,
        modifier = Modifier.padding(top = 2.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text("Тарифы и подписка", color = Palette.textMuted, fontSize = 13.sp)
    }

    // The logins block appears only once info has loaded. It can replace info and set busy and
    // error through these callbacks.
    info?.let { profile ->
        Logins(profile, busy, { info = it }, { busy = it }, { error = it })
    }

    Heading("Что даёт вход")
    Gives()

    Heading("Устройства")
    Text(
        "Войти можно на двух устройствах одновременно.",
        color = Palette.textMuted,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(8.dp))
    devices.forEach { device ->
        DeviceRow(device, if (device.id == current) "это устройство" else null) {
            TextButton(onClick = { Binding.ask = Binding.Ask.LOGOUT }) { Text("Выйти") }
        }
    }

    Problem(error)

    Spacer(Modifier.height(24.dp))
    OutlinedButton(
        onClick = { Binding.ask = Binding.Ask.LOGOUT },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Выйти на этом устройстве") }
    TextButton(
        onClick = { confirmDelete = true },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = !busy,
    ) { Text("Удалить аккаунт", color = Palette.heart) }

    // Пока открыт диалог удаления, обновляем покупки.
    LaunchedEffect(confirmDelete) {
        // This runs each time the dialog opens. Closing the dialog does not cancel a refresh that
        // has already started.
        if (confirmDelete) withContext(Dispatchers.IO) { Purchases.refresh() }
    }

    if (confirmDelete) {
        val loss = deleteLoss(charts)
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить аккаунт?") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text("Вместе с ней пропадёт:")
                    Text(loss.items.joinToString("\n") { "• $it" })
                    Text(
                        "Карты на этом телефоне останутся. Если войти снова, покупки не вернутся. " +
                            "Отменить удаление нельзя.",
                    )
                    // The refund note is shown only when the loss includes paid purchases.
                    if (loss.paid) {
                        Text(
                            "Деньги за оставшиеся дни подписки можно вернуть по письму на support@company.example (оферта, раздел 6), в том числе после удаления.",
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    run(scope, { busy = it }, { Account.delete() }, { error = it })
                }) { Text("Удалить", color = Palette.heart) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}
