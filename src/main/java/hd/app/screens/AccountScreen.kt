/*
 * Shows the account screen: a sign-in flow when there is no session, and an account block when
 * there is one. Sign-in moves through email, code, browser and device-limit steps. Its values live
 * in remembered MutableState holders, which are passed to top-level helpers that call Account on
 * Dispatchers.IO and write results or errors back. A return from the browser arrives through
 * LoginLink.ticket and LoginLink.error, which are read and cleared by whichever of the two blocks
 * is composed. The signed-in block loads AccountInfo, manages sign-in methods, lists devices and
 * builds the deletion warning from Purchases and Sync.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.LoginLink
import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.data.AccountInfo
import hd.app.data.Binding
import hd.app.data.DeviceInfo
import hd.app.data.DeviceLimit
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Sync
import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.app.theme.Sizes
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps how many purchase lines deleteLoss spells out. For 6 purchases, the first 4 are joined and
 * " и ещё 2" is appended.
 */
private const val BOUGHT_SHOWN = 4
/**
 * Length of the emailed code. Code fields keep at most this many characters, and verify buttons
 * unlock only at exactly this length.
 */
private const val CODE_LENGTH = 6
/**
 * Starting value of the resend countdown, which is set after each successful code request. The
 * wait effect then counts it down once per second.
 */
private const val RESEND_SECONDS = 60
private const val SUPPORT = "support@app.example"
/**
 * Экран «Учётная запись»: форма входа, если сессии нет, иначе блок аккаунта.
 * [onPolicy] передаётся в форму входа, [onPlans] — в блок аккаунта.
 */
@Composable
fun AccountScreen(
    charts: List<SavedChart>,
    onMenu: () -> Unit,
    onPolicy: () -> Unit,
    onPlans: () -> Unit = {},
) {
    // The session is read on every recomposition. Null selects the sign-in form and the "Вход"
    // title; otherwise its email goes to the signed-in block.
    val session = Account.session
    Column(Modifier.fillMaxSize()) {
        TopBar(if (session == null) "Вход" else "Учётная запись", NavIcon.MENU, onMenu)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(Sizes.screenPadding).padding(bottom = 24.dp),
        ) {
            // Only one of the two blocks is composed at a time. So only one of their LoginLink
            // effects consumes a browser return.
            if (session == null) SignIn(onPolicy) else SignedIn(session.email, charts, onPlans)
        }
    }
}

/**
 * Joins provider titles into a natural "A, B или C" phrase. Ids missing from PROVIDER_TITLES are
 * shown raw. For ["yandex", "vk", "mail"] the result is "Яндекс ID, VK ID или Mail". One id gives
 * just its title, and an empty list gives an empty string.
 */
private fun orList(providers: List<String>): String {
    val titles = providers.map { PROVIDER_TITLES[it] ?: it }
    return if (titles.size < 2) titles.joinToString()
    else titles.dropLast(1).joinToString(", ") + " или " + titles.last()
}

/**
 * Maps the error code from a browser return to user text. Null and unknown codes fall through to
 * the generic retry message.
 */
private fun returnError(code: String?): String = when (code) {
    "cancelled" -> "Вход отменён"
    "expired" -> "Ссылка устарела — нажмите кнопку входа ещё раз"
    else -> "Не получилось войти. Попробуйте ещё раз"
}

@Composable
private fun SignIn(onBack: () -> Unit) {
    // Each value is kept both as a MutableState holder and as a delegated var. The delegates serve
    // the UI code here, and the holders are handed to the signInSendCode, signInVerify,
    // signInFinish and signInOauthClick helpers, which update them from coroutines.
    val stepState = remember { mutableStateOf(Step.EMAIL) }
    var step by stepState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val checkedState = remember { mutableStateOf(false) }
    var checked by checkedState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val devicesState = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var devices by devicesState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val waitState = remember { mutableStateOf(0) }
    var wait by waitState // обратный отсчёт разрешённой отправки
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    /** Доступные провайдеры OAuth. */
    var providers by remember { mutableStateOf<List<String>>(emptyList()) }
    /** id провайдера, через которого идёт вход: шаг BROWSER ждёт возврата. */
    val providerState = remember { mutableStateOf<String?>(null) }
    var provider by providerState
    /** Тикет из ссылки возврата из браузера. */
    val ticketState = remember { mutableStateOf<String?>(null) }
    var ticket by ticketState

    // Провайдеры загружаются только на платформах с OAuth.
    LaunchedEffect(Unit) {
        if (Platform.current.oauth) {
            providers = withContext(Dispatchers.IO) { Account.providers() }
        }
    }

    // The effect is keyed on wait, so each decrement relaunches it. A countdown started at 60
    // ticks 60 times and stops at 0. Leaving the composition cancels the pending delay.
    LaunchedEffect(wait) {
        if (wait > 0) {
            delay(1_000)
            wait--
        }
    }

    fun openProvider(name: String) {
        provider = name
        busy = true
        error = null
        uriHandler.openUri(name)
    }

    // Возврат из браузера: тикет завершает вход, ошибка возвращает к почте.
    LaunchedEffect(LoginLink.ticket, LoginLink.error) {
        // Both values are captured before they are cleared, because clearing changes the effect
        // keys and relaunches it. The relaunch then sees two nulls and returns, so each return is
        // handled once.
        val back = LoginLink.ticket
        val failure = LoginLink.error
        if (back == null && failure == null) return@LaunchedEffect
        LoginLink.ticket = null
        LoginLink.error = null
        if (back != null) {
            ticket = back
            // When this composition has no provider yet, the pending one is taken from Account.
            // That lets the BROWSER step show a provider title.
            if (provider == null) provider = Account.pendingProvider()
            step = Step.BROWSER
            // The ticket holder was set just above, so signInFinish finds a token and runs the
            // exchange. A device limit from it switches the step to DEVICES.
            signInFinish(ticketState, scope, busyState, errorState, devicesState, stepState)
        } else {
            // A failed return drops the pending OAuth state and goes back to the email step with a
            // readable message from returnError.
            Account.oauthForget()
            step = Step.EMAIL
            error = returnError(failure)
        }
    }

    when (step) {
        Step.EMAIL -> {
            Lead(
                if (providers.isEmpty()) {
                    "Войти можно по почте, без пароля: пришлём код из шести цифр."
                } else {
                    "Войдите через ${orList(providers)} — или по почте, без пароля: " +
                        "пришлём код из шести цифр."
                },
            )
            Gives()
            // The whole row toggles consent, as well as the checkbox itself. Consent gates both
            // the provider buttons and the code request.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clickable { checked = !checked },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(checked = checked, onCheckedChange = { checked = it }, colors = checkboxColors())
                Text(
                    if (providers.isEmpty()) {
                        "Даю согласие на обработку персональных данных: почты и, " +
                            "если включу синхронизацию, моих карт"
                    } else {
                        "Даю согласие на обработку персональных данных: почты или номера " +
                            "в Яндексе и VK и, если включу синхронизацию, моих карт"
                    },
                    fontSize = 13.sp, color = Palette.text,
                )
            }
            TextButton(onClick = onBack) { Text("Назад") }
            Problem(error)
            if (providers.isNotEmpty()) {
                for (name in providers) {
                    // Provider buttons are enabled only with consent given and no request in
                    // flight. The click goes through signInOauthClick, which reads the consent
                    // holder again when it sends the request.
                    ProviderButton(name, checked && !busy) {
                        signInOauthClick(name, checkedState, providerState, stepState, uriHandler, errorState, scope, busyState, devicesState)
                    }
                }
                Text(
                    text = "или по почте",
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("Почта") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // Enabled only for a non-blank email with consent and no pending request. The email is
            // trimmed when it is sent.
            MainButton("Получить код", email.isNotBlank() && checked && !busy) {
                signInSendCode(
                    emailState, checkedState, stepState, codeState, waitState, scope,
                    busyState, errorState, devicesState,
                )
            }
        }
        Step.BROWSER -> {
            // A provider missing from the titles map, or still null, shows the generic word
            // "провайдер".
            val name = PROVIDER_TITLES[provider] ?: "провайдер"
            Lead(
                if (busy || ticket != null) "Заканчиваем вход через $name…"
                else "Открыли $name в браузере. Войдите там и нажмите «Вернуться в My Design»."
            )
            Problem(error)
            // Cancels the browser path: pending OAuth state and the held ticket are dropped.
            // Without this, the DEVICES step would still take the ticket branch.
            TextButton(
                onClick = {
                    Account.oauthForget()
                    ticket = null
                    step = Step.EMAIL
                    error = null
                },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Вернуться") }
        }
        Step.CODE -> {
            Lead("Код отправлен на ${email.trim()}. Он действует 10 минут.")
            // The focus requester is remembered within the CODE step. The effect below focuses the
            // field once each time the step is entered.
            val codeField = remember { FocusRequester() }
            LaunchedEffect(Unit) { codeField.requestFocus() }
            OutlinedTextField(
                value = code, onValueChange = { value ->
                    code = value.filter(Char::isDigit).take(CODE_LENGTH); error = null
                    if (code.length == CODE_LENGTH) {
                        signInVerify(emailState, codeState, scope, busyState, errorState, devicesState, stepState)
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                    .focusRequester(codeField),
                label = { Text("Код") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Problem(error)
            // A manual fallback for the automatic submit. It needs a full code and no request in
            // flight.
            MainButton("Войти", code.length == CODE_LENGTH && !busy) {
                signInVerify(emailState, codeState, scope, busyState, errorState, devicesState, stepState)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = { step = Step.EMAIL; error = null },
                ) { Text("Назад") }
                // Resending calls the same helper as the first request. On success it clears the
                // entered code and restarts the 60-second countdown, which keeps this button
                // disabled until wait reaches 0.
                TextButton(
                    onClick = {
                        signInSendCode(
                            emailState, checkedState, stepState, codeState, waitState, scope,
                            busyState, errorState, devicesState,
                        )
                    },
                    enabled = wait == 0 && !busy,
                ) {
                    // Shows the remaining seconds while the countdown runs, for example "Новый код
                    // через 42 с".
                    Text(
                        if (wait > 0) "Новый код через $wait с" else "Прислать код ещё раз",
                        color = Palette.textMuted,
                    )
                }
            }
        }
        // Reached when signInRun catches DeviceLimit. The listed devices are the ones carried by
        // that exception.
        Step.DEVICES -> {
            Lead("Вход уже выполнен на двух устройствах. Чтобы войти здесь, выйдите на одном из них.")
            Spacer(Modifier.height(8.dp))
            for (d in devices) {
                DeviceRow(d, null) {
                    OutlinedButton(
                        onClick = {
                            // Вернувшийся из браузера завершает вход по тикету, остальные — повторной проверкой кода.
                            if (ticket != null) {
                                // Retries the ticket exchange with the chosen device's id. The
                                // ticket is still held because only the buttons that leave this
                                // flow clear it.
                                signInFinish(ticketState, scope, busyState, errorState, devicesState, stepState, d.id)
                            } else {
                                // Same email and code as before, now sent together with the chosen
                                // device id.
                                signInVerify(
                                    emailState, codeState, scope, busyState, errorState, devicesState,
                                    stepState, d.id,
                                )
                            }
                        },
                        enabled = !busy,
                    ) { Text("Войти") }
                }
            }
            Problem(error)
            // Backing out also forgets the OAuth state and the ticket. A later device choice then
            // cannot reuse a stale ticket.
            TextButton(
                onClick = {
                    Account.oauthForget()
                    ticket = null
                    step = Step.EMAIL
                    error = null
                },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Назад") }
        }
    }
}

// Названия провайдеров входа для строки «Вы вошли через …».
private val PROVIDER_TITLES = mapOf("yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail")

/** Блок для вошедшего пользователя. */
@Composable
private fun SignedIn(email: String, charts: List<SavedChart>, onAction: () -> Unit) {
    // Null until Account.info() returns. Until then the account number, sign-in methods and device
    // list are not shown.
    var info by remember { mutableStateOf<AccountInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Подтверждение удаления: действие необратимое.
    var confirmDelete by remember { mutableStateOf(false) }
    // Идёт вход или удаление.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on email, so the info is fetched again whenever the session email changes. Account
    // errors become the inline message.
    LaunchedEffect(email) {
        try { info = withContext(Dispatchers.IO) { Account.info() } }
        catch (e: AccountError) { error = e.message }
    }

    // Возврат с входа: тикет либо ошибка приходят сюда сами. Обмен — тоже на IO.
    LaunchedEffect(LoginLink.ticket, LoginLink.error) {
        // Both values are read and cleared before any work. Clearing changes the keys and
        // relaunches this effect, which then returns at the null check, so each return from login
        // is handled only once; the exchange runs in the composition's scope, which the relaunch
        // doesn't cancel.
        val ticket = LoginLink.ticket
        val failed = LoginLink.error
        if (ticket == null && failed == null) return@LaunchedEffect
        LoginLink.ticket = null
        LoginLink.error = null
        // An error without a ticket is only reported. Pending OAuth state is dropped and no
        // request is made.
        if (ticket == null) {
            Account.oauthForget()
            error = returnError(failed)
            return@LaunchedEffect
        }
        busy = true; error = null
        // The exchange runs in the composition's coroutine scope and not in the effect. That way
        // it survives the relaunch caused by clearing LoginLink. It finishes the OAuth exchange
        // and then reloads the info in one IO block.
        scope.launch {
            try {
                info = withContext(Dispatchers.IO) {
                    Account.oauthFinish(ticket)
                    Account.info()
                }
            }
            catch (e: AccountError) { error = e.message }
            finally { busy = false }
        }
    }

    // Before info arrives, current is 0 and devices is empty. No row is marked as this device
    // until info loads.
    val current = info?.current ?: 0L
    val devices = info?.devices ?: emptyList()

    // Uses the first non-email sign-in method that has a known title. For logins ["email", "vk"]
    // this gives "VK ID". An unknown id gives null and the fallback wording.
    val through = info?.logins?.firstOrNull { it != "email" }
        ?.let { PROVIDER_TITLES[it] }

    // An empty email means the account has no email, so the text names the provider instead of an
    // address.
    Lead(
        if (email.isEmpty())
            "Вы вошли через ${through ?: "Яндекс ID или VK ID"}"
        else "Вы вошли как $email",
    )
    // The account number line appears only for a positive number.
    info?.number?.takeIf { it > 0 }?.let { n ->
        Text(
            "Номер учётной записи: $n — назовите его в письме в поддержку.",
            color = Palette.textMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    Heading("Покупки")
    // Only an active subscription counts. Its end date is formatted in the system time zone by
    // day.
    val sub = Purchases.subscription?.takeIf { it.active }
    Text(
        if (sub != null) "Подписка на свою карту до ${day(sub.until!!)}."
        else "Подписки нет. Подписка на свою карту и расшифровки людей, пар и циклов оформляются в приложении.",
        color = Palette.text,
        fontSize = 14.sp,
    )
    // Opens the plans screen through the callback passed in as onPlans.
    TextButton(
        onClick = onAction,
        modifier = Modifier.padding(top = 2.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text("Тарифы и подписка", color = Palette.textMuted, fontSize = 13.sp)
    }

    // Sign-in methods appear only once info has loaded. The callbacks let Logins replace info and
    // drive this block's busy flag and error text.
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
    // Each device row offers sign-out. The row whose id equals info.current is labelled as this
    // device instead of showing its last-seen time.
    devices.forEach { device ->
        DeviceRow(device, if (device.id == current) "это устройство" else null) {
            // Signing out only sets Binding.ask to LOGOUT; no account call is made here. The same
            // applies to the full-width button below.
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
    // Deletion first opens a confirmation dialog. Both actions are disabled while a request runs.
    TextButton(
        onClick = { confirmDelete = true },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = !busy,
    ) { Text("Удалить аккаунт", color = Palette.centerHeart) }

    // Пока открыт диалог удаления, обновляем покупки.
    LaunchedEffect(confirmDelete) {
        // Opening the dialog refreshes purchases on IO, so the loss list is based on current
        // purchase data.
        if (confirmDelete) withContext(Dispatchers.IO) { Purchases.refresh() }
    }

    if (confirmDelete) {
        // Rebuilt on each recomposition while the dialog is open, from the charts on this phone
        // and the current Purchases and Sync state.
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
                    // Each loss item becomes its own bullet line.
                    Text(loss.items.joinToString("\n") { "• $it" })
                    Text(
                        "Карты на этом телефоне останутся. Если войти снова, покупки не вернутся. " +
                            "Отменить удаление нельзя.",
                    )
                    // The refund note is added only when an active subscription with a price above
                    // zero exists.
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
                }) { Text("Удалить", color = Palette.centerHeart) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Thin accessors that read or write the value of a MutableState holder.
 */
private fun readAccount(state: MutableState<AccountInfo?>): AccountInfo? = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagAgain(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagAgain(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Lists what deleting the account would take away, plus whether active purchases exist
// and whether any of them is a paid subscription.
private fun deleteLoss(maps: List<SavedChart>): DeleteLoss {
    // Maps chart ids to the charts on this phone. With duplicate ids, associateBy keeps the last
    // chart.
    val byId = maps.associateBy { it.id }
    // Only active purchases count toward what would be lost and toward the paid flag. The purchase
    // history line below checks the full list.
    val bought = Purchases.list.filter { it.active }
    // Quotes the chart's name. A null id, or an id with no chart on this phone, gives the
    // placeholder that says the chart was removed.
    fun named(id: String?) =
        id?.let { byId[it]?.name }?.let { "«$it»" } ?: "(карта удалена с телефона)"

    // Items are built in a fixed order. The subscription comes first, then the close-person entry,
    // the other purchases, server sync and history, and the account's own data always comes last.
    val items = buildList {
        Purchases.live?.let { sub ->
            val open = "подписка на карту ${named(sub.chart)} до ${day(sub.until!!)}"
            // Adds a note that renewal stops, but only when the subscription renews.
            add("$open вместе с оставшимися днями" +
                (if (sub.renew) "; продлеваться она больше не будет" else ""))
        }
        Purchases.liveClose?.let { add("близкий человек ${named(it.chart)} — пара с ним закроется") }
        // Every active purchase except subscriptions: person, pair, and any other kind, which is
        // described by its cycle name. For example "расшифровка «Анна»".
        val mapBearing = bought.filter { it.kind != "subscription" }
            .map { p ->
                when (p.kind) {
                    "person" -> "расшифровка ${named(p.chart)}"
                    "pair" -> "пара ${named(p.chart)} + ${named(p.chart2)}"
                    else -> "${cycleName(p.cycle).replaceFirstChar { it.lowercase() }} · ${named(p.chart)}"
                }
            }
        if (mapBearing.isNotEmpty()) {
            // Example: 6 entries with a cap of 4 give four entries joined by "; " followed by " и
            // ещё 2".
            val shown = mapBearing.take(BOUGHT_SHOWN).joinToString("; ")
            val more = if (mapBearing.size > BOUGHT_SHOWN) " и ещё ${mapBearing.size - BOUGHT_SHOWN}" else ""
            // The file warning checks every active purchase, subscriptions included. It is
            // attached to the end of the purchases line.
            val files = if (bought.any { it.file != null }) {
                " — ссылки на файлы перестанут открываться, скачанные останутся у вас"
            } else ""
            add("$shown$more$files")
        }
        // Sync state is loaded before enabled is read, so the line reflects the stored setting.
        Sync.load()
        if (Sync.enabled) add("карты и папки на сервере — с другим устройством они больше не сверятся")
        // Any purchase in the list, active or not, means a purchase history would be lost.
        if (Purchases.list.isNotEmpty()) add("история покупок в «Моих покупках»")
        // Always present: the account's email, linked sign-ins and sessions on all devices.
        add("почта, привязанные Яндекс ID и VK ID и вход на всех устройствах")
    }
    // The second flag is true when any active purchase exists. The third is true only for an
    // active subscription with a positive price, and it drives the refund note.
    return DeleteLoss(
        items,
        bought.isNotEmpty(),
        bought.any { it.kind == "subscription" && it.price > 0 },
    )
}

// Runs a blocking action on the IO dispatcher, reporting busy state and account errors.
private fun run(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    block: () -> Unit,
    setError: (String?) -> Unit,
) {
    // Busy is set and the old error is cleared before launching, so the UI disables actions at
    // once.
    setBusy(true); setError(null)
    scope.launch {
        try {
            // Only AccountError is turned into text. Any other exception is left to the scope,
            // while the finally block still clears busy.
            withContext(Dispatchers.IO) { block() }
        } catch (e: AccountError) {
            setError(e.message)
        } finally {
            setBusy(false)
        }
    }
}

@Composable
private fun Logins(info: AccountInfo, busy: Boolean,
                   onInfo: (AccountInfo) -> Unit, onBusy: (Boolean) -> Unit, onError: (String) -> Unit) {
    // runs a blocking account call off the main thread and hands the result on
    fun <T> act(onBusy: (Boolean) -> Unit, onError: (String) -> Unit, scope: CoroutineScope,
                call: () -> T, done: (T) -> Unit) {
        // Unlike run, this catches every Exception and shows "Ошибка" when the message is null. It
        // does not clear an earlier error first.
        onBusy(true)
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { call() }
                done(result)
            } catch (e: Exception) {
                onError(e.message ?: "Ошибка")
            } finally {
                onBusy(false)
            }
        }
    }

    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Providers offered for linking. The list stays empty on platforms without OAuth, so no
    // "Привязать" button appears there.
    var providers by remember { mutableStateOf<List<String>>(emptyList()) }
    // the sign-in methods offered by the server; fetched only where OAuth is used
    LaunchedEffect(Unit) {
        if (Platform.current.oauth) providers = withContext(Dispatchers.IO) { Account.providers() }
    }
    var adding by remember { mutableStateOf(false) }
    // The email field starts from Account.emailHint when there is one.
    var email by remember { mutableStateOf(Account.emailHint ?: "") }
    var code by remember { mutableStateOf("") }
    var sentCode by remember { mutableStateOf(false) }

    // Counts sign-in methods: one for a present email plus each non-email login. With email set
    // and logins ["email", "vk"] this is 2, so VK can be unlinked. With no email and only ["vk"]
    // it is 1, and no unlink button appears.
    val methods = (if (info.email.isNotEmpty()) 1 else 0) + info.logins.count { it != "email" }

    Heading("Способы входа")
    // The add button shows only when the account has no email and the form is closed.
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
        // The field is locked once a code is sent. Editing it calls onError with an empty string,
        // not null.
        OutlinedTextField(email, onValueChange = { email = it; onError("") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = !sentCode,
            label = { Text("Почта") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email),
            singleLine = true)
        // Two stages: the first asks for a code for the trimmed email, and a successful emailStart
        // switches to the code stage.
        if (!sentCode) {
            MainButton("Получить код", email.isNotBlank() && !busy) {
                act(onBusy, onError, scope, { Account.emailStart(email.trim()) }) { sentCode = true }
            }
        } else {
            OutlinedTextField(code, onValueChange = { code = it; onError("") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("Код") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number),
                singleLine = true)
            // Enabled only at exactly six characters. This field does not filter out non-digits.
            MainButton("Подтвердить", code.length == CODE_LENGTH && !busy) {
                // A successful verify returns updated AccountInfo, which is passed up through
                // onInfo after the form closes.
                act(onBusy, onError, scope, { Account.emailVerify(email.trim(), code) }) {
                    adding = false
                    onInfo(it)
                }
            }
            // Cancel returns to the email stage, keeping the typed email and clearing the code.
            TextButton({ sentCode = false; code = "" }) { Text("Отмена") }
        }
    }
    // email has its own row above; mail is shown together with VK
    for (p in (providers + info.logins)
            .filter { it != "email" && it != "mail" }
            .distinct()) {
        val linked = p in info.logins
        val title = when {
            // VK is titled together with Mail when the server offers mail.
            p == "vk" && "mail" in providers -> "VK ID / Mail"
            else -> PROVIDER_TITLES[p] ?: p
        }
        LoginRow(title, if (linked) "привязан" else "не привязан") {
            when {
                // Unlinking needs at least two methods, so the account always keeps one way to
                // sign in. The updated info goes to onInfo.
                linked && methods > 1 ->
                    TextButton({ act(onBusy, onError, scope, { Account.unlink(p) }, onInfo) },
                        enabled = !busy) { Text("Отвязать") }
                // Linking needs a provider the server offers. A linked sole method, or an unlinked
                // provider that is not offered, gets no button.
                !linked && p in providers ->
                    TextButton({ act(onBusy, onError, scope,
                            { Account.oauthStart(p, true, true) }) { url ->
                        try { uri.openUri(url) } catch (_: Throwable) {
                            // oauthStart returns the URL to open. If the browser cannot be opened,
                            // only a message is shown.
                            onError("Не открылся браузер")
                        }
                    } }, enabled = !busy) { Text("Привязать") }
            }
        }
    }
}

// VK ID error code -> the text shown to the user
private fun vkErrorText(code: String?): String = when (code) {
    "vk_token_expired" -> "Вход через VK ID устарел — попробуйте ещё раз"
    "vk_token_invalid" -> "VK ID не подтвердил вход — попробуйте ещё раз"
    "vk_email_conflict" -> "Почта VK связана с другим аккаунтом — войдите через него"
    "vk_mail_conflict" -> "Почта VK.com связана с другим аккаунтом — войдите через него"
    else -> "Не удалось войти через VK ID"
}

// Sign-in emails: lists the stored logins and verifies a new one with the code sent to it.
@Composable
private fun Logins(
    logins: MutableState<List<String>>,
    onVerified: (List<String>) -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit
) {
    // This variant works on a shared list of stored logins and reports verified ones through
    // onVerified instead of replacing AccountInfo.
    val scope = rememberCoroutineScope()
    val stored by logins
    var verifying by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }

    // Runs the action off the main thread; account errors are reported, busy is always cleared.
    fun <T> act(action: () -> T, after: (T) -> Unit) {
        // Busy is set and the error is cleared before the launch. Only AccountError is reported,
        // and busy is cleared in finally.
        onBusy(true)
        onError(null)
        scope.launch {
            try {
                after(withContext(Dispatchers.IO) { action() })
            } catch (ex: AccountError) {
                onError(ex.message)
            } finally {
                onBusy(false)
            }
        }
    }

    // Shows the count of stored emails. The list itself appears only while expanded.
    LoginRow("Sign-in emails", "${stored.size} stored") {
        Action(if (expanded) "Hide" else "Show", onClick = { expanded = !expanded }) {}
    }
    if (expanded) {
        stored.forEach { LoginRow(it, "sign-in email") {} }
    }
    // Without verification, only the Add row shows. Adding switches to the email, code and verify
    // rows.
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
            // Non-digits are dropped and the input is capped at six digits, but nothing is
            // submitted automatically.
            BasicTextField(
                value = code,
                onValueChange = { typed ->
                    code = typed.filter { it.isDigit() }.take(CODE_LENGTH)
                    onError(null)
                },
                singleLine = true, textStyle = TextStyle(color = Palette.text, fontSize = 14.sp),
                cursorBrush = SolidColor(Palette.text),
                modifier = Modifier.widthIn(min = 160.dp)
            )
        }
        LoginRow("Verify", "verifying activates the email") {
            // Sends the trimmed email and the code. On success it passes the returned logins to
            // onVerified and closes the form; the typed values are kept.
            Action("Verify",
                onClick = {
                    act({ Account.emailVerify(email.trim(), code) }) { fresh ->
                        onVerified(fresh.logins)
                        verifying = false
                    }
                }) {}
        }
    }
}

@Composable
private fun Action(text: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // A muted text button. The trailing content is drawn inside the button after the label.
    TextButton(onClick) { Text(text, color = Palette.textMuted, fontSize = 13.sp); trailing() }
}

@Composable
private fun LoginRow(title: String, detail: String, trailing: @Composable () -> Unit) {
    // The title and detail column takes all free width, so the trailing content sits at the right
    // edge. A divider follows each row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 14.sp)
            Text(detail, color = Palette.textMuted, fontSize = 12.sp)
        }
        trailing()
    }
    HorizontalDivider(color = Palette.outline)
}

/**
 * Providers with a colour get a filled button with white text. The others fall back to an outlined
 * button in ProviderButton.
 */
private val PROVIDER_COLORS = mapOf(
    "yandex" to Color(0xFF000000),
    "vk" to Color(0xFF0077FF),
)

@Composable
private fun ProviderButton(provider: String, enabled: Boolean, onClick: () -> Unit) {
    // An id missing from the titles map is shown as is, for example "Войти с mail" if mail had no
    // title.
    val title = PROVIDER_TITLES[provider] ?: provider
    val label = "Войти с $title"
    val color = PROVIDER_COLORS[provider]
    if (color != null) {
        Button(onClick = onClick, enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.text),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Text(label, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Что даёт учётная запись. */
@Composable
private fun Gives() {
    // Describes what signing in gives. It is shown in both the email step and the signed-in block.
    Text(
        "• покупки хранятся в учётной записи — подписка на свою карту, расшифровки людей, " +
            "пар и циклов открываются и на другом телефоне\n" +
            "• карты и папки можно хранить на сервере и открывать на другом устройстве — " +
            "синхронизация включается в «Настройках»",
        color = Palette.textMuted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Строка устройства: имя, последняя активность, содержимое справа. */
@Composable
private fun DeviceRow(info: DeviceInfo, status: String?, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(info.name, color = Palette.text, fontSize = 14.sp)
            // A given status replaces the last-seen line. Otherwise lastSeen is converted to the
            // system time zone and formatted.
            Text(
                status ?: ("заходили " +
                    Formats.dateTime.format(info.lastSeen.atZone(ZoneId.systemDefault()))),
                color = Palette.textMuted, fontSize = 12.sp,
            )
        }
        content()
    }
    HorizontalDivider(color = Palette.outline)
}

// Small readers and writers for the sign-in state, and the sign-in flows that run account
// requests on a coroutine.
private fun setStep(state: MutableState<Step>, step: Step) { state.value = step }
private fun setCode(state: MutableState<String>, s: String) { state.value = s }
private fun setDevices(state: MutableState<List<DeviceInfo>>, list: List<DeviceInfo>) { state.value = list }
private fun setError(state: MutableState<String?>, s: String?) { state.value = s }
private fun setProvider(state: MutableState<String?>, s: String) { state.value = s }

private fun step(state: MutableState<Step>): Step = state.value

private fun email(state: MutableState<String>): String = state.value

private fun agree(state: MutableState<Boolean>): Boolean = state.value

private fun setAgree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun code(state: MutableState<String>): String = state.value

private fun devices(state: MutableState<List<DeviceInfo>>): List<DeviceInfo> = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

private fun busy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the resend countdown, in seconds.
 */
private fun resend(state: MutableState<Int>): Int = state.value

private fun setResend(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun providers(state: MutableState<List<String>>): List<String> = state.value

private fun provider(state: MutableState<String?>): String? = state.value

/**
 * Reads the held browser-return ticket. signInFinish uses it to decide whether there is anything
 * to exchange.
 */
private fun pending(state: MutableState<String?>): String? = state.value

// Runs an account request off the main thread; a device limit switches to the device picker,
// an account error is shown as text, and the busy flag is cleared in every case.
private fun signInRun(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    devicesState: MutableState<List<DeviceInfo>>,
    stepState: MutableState<Step>,
    action: () -> Unit,
    after: () -> Unit = {},
) {
    // A request already in flight makes this return without doing anything. This stops a duplicate
    // submit, such as the automatic verify at six digits followed by a button tap.
    if (busy(busyState)) return
    setBusy(busyState, true)
    setError(errorState, null)
    scope.launch {
        try {
            // The action runs on IO. The after step runs back in the scope's context, and only
            // when the action did not throw.
            withContext(Dispatchers.IO) { action() }
            after()
        } catch (e: DeviceLimit) {
            setDevices(devicesState, e.devices)
            setStep(stepState, Step.DEVICES)
        } catch (e: AccountError) {
            setError(errorState, e.message)
        } finally {
            setBusy(busyState, false)
        }
    }
}

private fun signInSendCode(
    emailState: MutableState<String>,
    agreeState: MutableState<Boolean>,
    stepState: MutableState<Step>,
    codeState: MutableState<String>,
    resendState: MutableState<Int>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    devicesState: MutableState<List<DeviceInfo>>,
) {
    // Sends the trimmed email together with the consent flag. On success it moves to CODE, clears
    // any old code and starts the 60-second countdown.
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        Account.start(email(emailState).trim(), agree(agreeState))
    }) {
        setStep(stepState, Step.CODE)
        setCode(codeState, "")
        setResend(resendState, RESEND_SECONDS)
    }
}

private fun signInVerify(
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    devicesState: MutableState<List<DeviceInfo>>,
    stepState: MutableState<Step>,
    deviceId: Long? = null,
) {
    // Passes the optional device id chosen on the DEVICES step. Nothing follows a successful call
    // here; a device limit or error is handled by signInRun.
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        Account.verify(email(emailState).trim(), code(codeState), deviceId)
    })
}

private fun signInOauth(
    agreeState: MutableState<Boolean>,
    providerState: MutableState<String?>,
    stepState: MutableState<Step>,
    uriHandler: UriHandler,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    devicesState: MutableState<List<DeviceInfo>>,
    provider: String,
) {
    // The URL is written on IO inside the action and read in the after step. That step runs only
    // after the action has returned, so the value is set by then.
    var url = ""
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        url = Account.oauthStart(provider, agree(agreeState))
    }) {
        // The provider and the BROWSER step are set before the browser opens. A return can then be
        // matched to this provider.
        setProvider(providerState, provider)
        setStep(stepState, Step.BROWSER)
        // A failure to open the URL is shown as a message while the BROWSER step stays.
        runCatching { uriHandler.openUri(url) }.onFailure {
            setError(errorState, "Не открылся браузер")
        }
    }
}

// Completes the browser sign-in when a token is pending; returns null when there is none.
private fun signInFinish(
    pendingState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    devicesState: MutableState<List<DeviceInfo>>,
    stepState: MutableState<Step>,
    deviceId: Long? = null,
): Unit? = pending(pendingState)?.let { token ->
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        // Exchanges the token, along with the device id when the user picked one on the DEVICES
        // step.
        Account.oauthFinish(token, deviceId)
    })
}

// Click handler for one provider button in the sign-in list.
private fun signInOauthClick(
    provider: String,
    agreeState: MutableState<Boolean>,
    providerState: MutableState<String?>,
    stepState: MutableState<Step>,
    uriHandler: UriHandler,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    devicesState: MutableState<List<DeviceInfo>>,
) {
    // Passes the arguments on to signInOauth, with the provider id moved to the last position.
    signInOauth(agreeState, providerState, stepState, uriHandler, errorState, scope, busyState, devicesState, provider)
}

/**
 * Body text for leads and status lines in both blocks.
 */
@Composable
private fun Lead(text: String) = Text(text, color = Palette.text, fontSize = 15.sp)

@Composable
private fun Heading(text: String) {
    // Space above the title, then a divider below it that separates it from the section's content.
    Spacer(Modifier.height(20.dp))
    Text(text, color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    HorizontalDivider(Modifier.padding(top = 6.dp, bottom = 10.dp), color = Palette.outline)
}

/** An inline problem / error message, if any. */
@Composable
private fun Problem(text: String?) {
    // Null renders nothing. An empty string still renders an empty, padded Text.
    if (text != null) Text(text, color = Palette.design, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
}

/** The standard full-width primary button. */
@Composable
private fun MainButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The primary button swaps the palette, using the text colour as the fill and the background
    // colour for its label.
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
