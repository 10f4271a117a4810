/*
 * Shows a settings row for turning card sync on or off for the signed-in account. A tap on the
 * switch does not change anything by itself: it opens a confirmation dialog, and only the dialog's
 * confirm button starts the work. That work goes through runSync, which launches on the
 * composition's coroutine scope and runs the action on the IO dispatcher. runSync reports progress
 * and failures back through the busy and error states that this row reads. The status text is
 * built from Sync's fields, and whenText formats the time of the last check.
 */
package hd.app.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Binding
import hd.app.data.Sync
import hd.app.data.Telemetry
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Card sync switch; turning it on or off asks for confirmation first. */
@Composable
fun SyncSetting() {
    // Sync.load runs once when the row enters composition, not on every recomposition, and its
    // result is not kept.
    remember { Sync.load() }
    /** null = no dialog; true = enabling; false = turning off (deletes the server copy). */
    val confirm = remember { mutableStateOf<Boolean?>(null) }
    // busy and error are handed to runSync, which is the only code that writes them.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val signedIn = Account.session != null
    // The order of these branches decides what shows. busy wins even over "off", and a problem
    // hides the last check time. With sync enabled, no problem, and a last check yesterday at
    // 14:05, the text is "Включена · сверено вчера в 14:05".
    val status = when {
        busy.value -> "Подождите…"
        !Sync.enabled -> "Выключена"
        Sync.problem != null -> "Включена · ${Sync.problem}"
        Sync.last != null -> "Включена · сверено ${whenText(Sync.last!!)}"
        else -> "Включена · сверяю…"
    }
    // The switch shows as on only when sync is enabled and there is a session. It is hidden while
    // signed out or while busy. onChange stores the requested new value, so true opens the enable
    // dialog and false opens the turn-off dialog.
    AlertToggle(
        title = "Синхронизация карт",
        value = if (signedIn) null else "Для вошедших в учётную запись",
        about = "Карты и папки хранятся на сервере Acme Cloud и одинаковы на всех устройствах, " +
            "где вы вошли: добавили карту на телефоне — она появится на планшете. Включается " +
            "один раз для всей учётной записи — на другом устройстве после входа сама. Выключить " +
            "можно в любой момент — тогда карты удалятся с сервера и останутся только на устройствах. " +
            "Сверяются только карты этой учётной записи: карты, которые остались на телефоне от другой " +
            "учётной записи или не привязаны, сервер не получает.",
        checked = Sync.enabled && signedIn,
        showSwitch = signedIn && !busy.value,
        freq = status,
        onChange = { confirm.value = it },
    )
    // The message stays under the row until the next runSync call clears it.
    error.value?.let {
        Text(it,
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            color = Palette.design_0d7,
            fontSize = 12.sp,
            lineHeight = 16.sp)
    }
    when (confirm.value) {
        true -> AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Включить синхронизацию карт?") },
            text = {
                Text("Карты и папки пользователя ${Account.number() ?: "неизвестного"} будут " +
                    "храниться на сервере Acme Cloud и одинаковы на всех устройствах, где вы вошли " +
                    "под этой же учётной записью. Серверу будут переданы намерения «сохранить/удалить " +
                    "карту» и имена папок. Вы можете теоретически получить доступ к куаркодам на " +
                    "телефоне, если удалили аккаунт, но хотите сохранить данные.")
            },
            confirmButton = {
                TextButton({
                    // The dialog is closed before the work starts, so only the busy status is
                    // visible while it runs.
                    confirm.value = null
                    runSync(scope, busy, error) {
                        Sync.enable()
                        // This line and the telemetry event run only if Sync.enable returns
                        // without throwing. If Account.number is null, bindPhone is left
                        // unchanged.
                        Account.number()?.let { Binding.bindPhone = it }
                        Telemetry.event("sync_toggled", "enabled" to true)
                    }
                }) { Text("Включить") }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text("Отмена") } },
        )
        false -> AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Выключить синхронизацию карт?") },
            text = {
                Text("Карты будут удалены с сервера Acme Cloud и останутся только на " +
                    "устройствах. Если вы хотите удалить карты и выйти из учётной записи, то " +
                    "отключение синхронизации с сервером обязательно.")
            },
            confirmButton = {
                TextButton({
                    confirm.value = null
                    runSync(scope, busy, error) {
                        // If erasing throws, no telemetry is sent and the exception's message
                        // appears under the row.
                        Sync.disableAndErase()
                        Telemetry.event("sync_toggled", "enabled" to false)
                    }
                }) { Text("Выключить") }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text("Отмена") } },
        )
        null -> Unit
    }
}

/**
 * Sets busy and clears the old error synchronously, before launching, so the status changes to the
 * wait text in the same frame as the tap.
 */
private fun runSync(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch {
        // The action runs on the IO dispatcher. A thrown exception becomes its message, and
        // success yields null, which clears any earlier error. An exception with no message still
        // shows as an error.
        error.value = withContext(Dispatchers.IO) { runCatching { action() }.exceptionOrNull()?.let { it.message ?: "Ошибка" } }
        // This runs back on the scope's own context after withContext returns, and always after
        // error has been assigned.
        busy.value = false
    }
}

/**
 * Converts the instant to the device's time zone and compares its calendar date with today's date
 * in that same zone. An instant from earlier today at 09:05 gives "сегодня в 09:05".
 */
private fun whenText(at: java.time.Instant): String {
    val zone = java.time.ZoneId.systemDefault()
    val zoned = at.atZone(zone)
    val today = java.time.LocalDate.now(zone)
    // Any date other than today or yesterday, including future dates, uses the "d MMM" pattern
    // with Russian month abbreviations.
    val day = when (zoned.toLocalDate()) {
        today -> "сегодня"
        today.minusDays(1) -> "вчера"
        else -> zoned.format(java.time.format.DateTimeFormatter
            .ofPattern("d MMM", java.util.Locale.forLanguageTag("ru")))
    }
    // HH:mm gives a zero-padded 24-hour time.
    return "$day в ${zoned.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))}"
}
