/*
 * Shows a dialog whenever Binding.ask is set, asking what to do with charts on the phone right
 * after login or before logout. Each choice runs through act, which marks the dialog busy, runs
 * its suspend work in a coroutine and either closes the dialog or shows an AccountError message.
 * The work steps combine apply, enableSync, syncOrFail and logout in a fixed order. Ask draws the
 * AlertDialog with an optional consent checkbox and ChoiceScope buttons. Binding.ask is the shared
 * state, and setting it to null closes the dialog.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.data.Binding
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.data.Sync
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Диалоги привязки карт к учётной записи (Binding.Ask).
 */
@Composable
fun BindingDialogs(charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>, syncNow: suspend () -> Unit) {
    // With no pending question nothing is drawn, and the rest of the function works with this
    // non-null ask.
    val ask = Binding.ask ?: return
    val scope = rememberCoroutineScope()
    // These values are remembered with ask as the key, so busy, error and consent reset when a
    // different question arrives, and consent from one dialog does not carry over to the next.
    var busy by remember(ask) { mutableStateOf(false) }
    var error by remember(ask) { mutableStateOf<String?>(null) }
    // Согласие хранить карты на сервере.
    var consent by remember(ask) { mutableStateOf(false) }

    fun close() { Binding.ask = null }

    fun apply(pair: Pair<List<SavedChart>, List<Folder>>) { apply(charts, folders, pair) }

    // Выполняет действие: на время работы диалог занят, при успехе закрывается,
    // ошибка учётной записи показывается в диалоге.
    fun act(block: suspend () -> Unit) {
        // A second tap while a block is running is ignored instead of starting a parallel
        // operation.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // close runs only if the block finishes without throwing, so after an AccountError the
            // dialog stays open with its message; finally clears busy in both cases so the buttons
            // become active again.
            try { block(); close() }
            catch (e: AccountError) { error = e.message }
            finally { busy = false }
        }
    }

    // Binds the syncNow parameter so the choice blocks can call syncOrFail without passing it
    // along.
    suspend fun syncOrFail() { syncOrFail(syncNow) }

    val account = Account.number()
    if (account == null || Account.session == null) {
        // Учётной записи или сессии нет — применять некуда.
        LaunchedEffect(ask) {
            if (ask == Binding.Ask.LOGOUT) logout()   // цель выхода всё равно достигнута
            // LaunchedEffect is keyed on ask, so the logout and close run once per question rather
            // than on every recomposition.
            close()
        }
        return
    }
    // Recomputed from the current charts and account on each recomposition; the branches below
    // read its others, foreign, phone and own counts.
    val look = Binding.look(charts, account)

    when (ask) {
        Binding.Ask.AFTER_LOGIN -> {
            // Привязывать нечего — просто закрываем.
            if (look.others == 0 && !busy) { LaunchedEffect(ask) { close() }; return }
            // Sync.enabled picks both the wording and the rule: with sync off, the bind button
            // stays disabled until the user ticks the consent checkbox.
            val sync = Sync.enabled
            val count = look.others
            val text = buildString {
                if (sync) append("На телефоне есть карты, которых нет в учётной записи: $count. Добавить их? Тогда они будут и на других ваших телефонах.")
                else append("На телефоне $count ${charts(count)}. Привязать их к учётной записи? Они сохранятся на сервере и появятся на другом телефоне после входа.")
                // Added only when foreign > 0; for example, with 5 others and 2 foreign the text
                // ends with "Из них 2 — …".
                if (look.foreign > 0) append(" Из них ${look.foreign} — от другой учётной записи: в ней они останутся.")
            }
            Ask(
                title = "Карты на этом телефоне",
                text = text,
                consentNeeded = !sync,
                consent = consent,
                onConsent = { consent = it },
                error = error,
                busy = busy,
            ) {
                Choice(if (sync) "Добавить в учётную запись" else "Привязать", enabled = sync || consent) { act {
                    // The bindings are applied and saved before sync is enabled and run, so the
                    // sync works on the updated lists; a sync problem raises AccountError and
                    // keeps the dialog open.
                    apply(Binding.bind(charts.toList(), folders.toList(), account, true))
                    enableSync()
                    syncOrFail()
                } }
                if (look.foreign > 0) Choice("Убрать карты другой учётной записи") { act { apply(Binding.dropForeign(charts.toList(), folders.toList(), account)) } }
                // Closes directly without act, because there is no work to wait for.
                Choice(if (sync) "Оставить только на телефоне" else "Не сейчас") { close() }
            }
        }
        // The branches are checked in order. The first one exits without asking only when no
        // action is running, so an action that is already in progress is not replaced by an
        // automatic logout.
        Binding.Ask.LOGOUT -> when {
            // Спрашивать не о чем — выходим сразу.
            !busy && look.phone == 0 && !(Sync.enabled && look.own > 0) -> { LaunchedEffect(ask) { logout(); close() }; Unit }
            look.phone == 0 -> Ask(
                title = "Выйти из учётной записи?",
                text = "Карты сохранены в учётной записи. Оставить их на этом телефоне? Если убрать — они вернутся при входе.",
                consentNeeded = false, consent = true, onConsent = {}, error = error, busy = busy,
            ) {
                Choice("Выйти, карты оставить") { act { logout() } }
                Choice("Убрать карты с телефона и выйти") { act {
                    // Syncing comes first, so if it fails the AccountError stops the block before
                    // any chart is stripped or the user is logged out.
                    syncOrFail()
                    apply(Binding.strip(charts.toList(), folders.toList(), account))
                    logout()
                } }
                Choice("Отмена") { close() }
            }
            else -> {
                // For example, phone = 3 gives "3 карты есть только на этом телефоне…".
                val text = "${look.phone} ${charts(look.phone)} есть только на этом телефоне — в учётной записи их нет."
                Ask(
                    title = "Выйти из учётной записи?",
                    text = text,
                    consentNeeded = !Sync.enabled,
                    consent = consent, onConsent = { consent = it }, error = error, busy = busy,
                ) {
                    Choice("Выйти, карты оставить") { act { logout() } }
                    Choice("Привязать и выйти", enabled = Sync.enabled || consent) { act {
                        apply(Binding.bind(charts.toList(), folders.toList(), account, false))
                        enableSync()
                        syncOrFail()
                        logout()
                    } }
                    Choice("Отмена") { close() }
                }
            }
        }
    }
}

internal fun apply(charts: SnapshotStateList<SavedChart>, folders: SnapshotStateList<Folder>, pair: Pair<List<SavedChart>, List<Folder>>) {
    // Lists are compared by equality, so unchanged data is neither rewritten nor saved; clear plus
    // addAll updates the same SnapshotStateList that the UI observes.
    if (pair.first != charts.toList()) { charts.clear(); charts.addAll(pair.first); Storage.save(charts) }
    if (pair.second != folders.toList()) { folders.clear(); folders.addAll(pair.second); Storage.saveFolders(folders) }
}

/** Включает синхронизацию, если она ещё не включена. */
internal suspend fun enableSync() { if (!Sync.enabled) { withContext(Dispatchers.IO) { Sync.enable() } } }

/** Синхронизирует и бросает AccountError, если синхронизация сообщила о проблеме. */
internal suspend fun syncOrFail(syncNow: suspend () -> Unit) {
    syncNow()
    // Sync.problem is read only after syncNow returns; a non-null value becomes an AccountError,
    // which act shows inside the dialog.
    val problem = Sync.problem
    if (problem != null) throw AccountError("Не удалось сверить карты с сервером: $problem")
}

/** Выход из учётной записи в фоновом потоке. */
internal suspend fun logout() {
    withContext(Dispatchers.IO) {
        Account.logout()
    }
}

/** Кнопки диалога [Ask]; пока действие выполняется (busy), они неактивны. */
internal class ChoiceScope(private val busy: Boolean) {
    @Composable
    fun Choice(text: String, enabled: Boolean = true, onClick: () -> Unit) {
        // A button is active only when its own condition, such as consent, holds and no action is
        // running.
        TextButton(onClick = onClick, enabled = enabled && !busy) { Text(text) }
    }
}

/** Диалог выбора действия; пока действие выполняется (busy), закрыть его нельзя. */
@Composable
private fun Ask(
    title: String, text: String,
    consentNeeded: Boolean, consent: Boolean, onConsent: (Boolean) -> Unit,
    error: String?, busy: Boolean,
    choices: @Composable ChoiceScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) Binding.ask = null },
        confirmButton = { Column(horizontalAlignment = Alignment.End) { ChoiceScope(busy).choices() } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(text, fontSize = 14.sp, lineHeight = 19.sp)
                // The checkbox appears only when consent is required; otherwise the consent value
                // passed in is simply not shown.
                if (consentNeeded) {
                    // Вся строка переключает согласие.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onConsent(!consent) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox passes its new state directly, while a tap on the row flips
                        // the current consent value, so both update the same state.
                        Checkbox(checked = consent, onCheckedChange = onConsent, colors = checkboxColors())
                        Text(
                            "Даю согласие хранить карты на сервере My Design: имена, даты, время и места рождения, в том числе родных и знакомых (политика обработки данных)",
                            color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp,
                        )
                    }
                }
                // Shown together with the disabled buttons, while the dialog cannot be dismissed.
                if (busy) Text("Подождите…", color = Palette.textMuted, fontSize = 13.sp)
                // error holds the AccountError message set by act, and act clears it again when
                // the next action starts.
                if (error != null) Text(error, color = Palette.design, fontSize = 13.sp)
            }
        },
    )
}

private fun charts(n: Int): String {
    // Форма слова «карта» для числа n.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // This check comes before the last-digit tests, so 11–14 give "карт" even though they end
        // in 1–4. Examples: 1 → карта, 3 → карты, 5 → карт, 12 → карт, 21 → карта, 22 → карты.
        mod100 in 11..14 -> "карт"
        mod10 == 1 -> "карта"
        mod10 in 2..4 -> "карты"
        else -> "карт"
    }
}
