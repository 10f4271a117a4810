package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.LoginLink
import hd.app.data.Account
import hd.app.data.DeviceInfo
import hd.app.theme.Palette
import hd.app.theme.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Названия провайдеров для текста шага BROWSER. */
private val PROVIDER_TITLES = mapOf(
    "yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail",
)

@Composable
private fun SignIn(onBack: () -> Unit) {
    // Each field is kept as a state holder as well as a delegate, because the signIn* helpers take
    // the holders and write to them.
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
    var provider by remember { mutableStateOf<String?>(null) }
    /** Тикет из ссылки возврата из браузера. */
    val ticketState = remember { mutableStateOf<String?>(null) }
    var ticket by ticketState

    // Провайдеры загружаются только на платформах с OAuth.
    LaunchedEffect(Unit) {
        // On other platforms providers stays empty. The email step then shows mail-only text and
        // no provider buttons.
        if (Platform.current.oauth) {
            providers = withContext(Dispatchers.IO) { Account.oauthProviders() }
        }
    }

    // Changing wait restarts this effect, so it counts down one per second until it reaches 0. For
    // example, wait = 30 reaches 0 after about 30 s. The resend button is enabled only at 0.
    LaunchedEffect(wait) {
        if (wait > 0) {
            delay(1_000)
            wait--
        }
    }

    // Records the provider and sets busy, which disables the provider buttons and the code
    // request.
    fun openProvider(name: String) {
        provider = name
        busy = true
        error = null
        uriHandler.openUri(name)
    }

    // Возврат из браузера: тикет завершает вход, ошибка возвращает к почте.
    LaunchedEffect(LoginLink.ticket, LoginLink.error) {
        val back = LoginLink.ticket
        val failure = LoginLink.error
        // The keys are cleared below. If the effect runs again with both values null, it stops
        // here.
        if (back == null && failure == null) return@LaunchedEffect
        // The values are cleared before they are handled, so the same ticket or error is used only
        // once.
        LoginLink.ticket = null
        LoginLink.error = null
        if (back != null) {
            ticket = back
            // Only openProvider in this composition sets provider. Otherwise it is taken from
            // Account.pendingProvider(), so the BROWSER text can name the provider.
            if (provider == null) provider = Account.pendingProvider()
            step = Step.BROWSER
            // ticketState stays set after this call. The DEVICES step relies on that to finish by
            // ticket instead of re-checking the code.
            signInFinish(ticketState, scope, busyState, errorState, devicesState, stepState)
        } else {
            // On an error, the pending OAuth sign-in is dropped and the user is sent back to the
            // email step with the message.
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
                    // A provider can be opened only after consent is given and while nothing is in
                    // progress.
                    ProviderButton(name, checked && !busy) { openProvider(name) }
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
            // Needs a non-blank email, consent and no request in progress.
            MainButton("Получить код", email.isNotBlank() && checked && !busy) {
                signInSendCode(
                    emailState, checkedState, stepState, codeState, waitState, scope,
                    busyState, errorState, devicesState,
                )
            }
        }
        Step.BROWSER -> {
            // A null or unknown provider id falls back to a generic word.
            val name = PROVIDER_TITLES[provider] ?: "провайдер"
            Lead(
                if (busy || ticket != null) "Заканчиваем вход через $name…"
                else "Открыли $name в браузере. Войдите там и нажмите «Вернуться в My Design»."
            )
            Problem(error)
            // Clearing the OAuth state and the ticket makes a later device choice use code
            // verification again.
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
            val codeField = remember { FocusRequester() }
            // Focus is requested once, when the CODE step enters composition.
            LaunchedEffect(Unit) { codeField.requestFocus() }
            OutlinedTextField(
                value = code, onValueChange = { value ->
                    code = value.filter(Char::isDigit).take(6); error = null
                    if (code.length == 6) {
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
            MainButton("Войти", code.length == 6 && !busy) {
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
                TextButton(
                    onClick = {
                        signInSendCode(
                            emailState, checkedState, stepState, codeState, waitState, scope,
                            busyState, errorState, devicesState,
                        )
                    },
                    enabled = wait == 0 && !busy,
                ) {
                    Text(
                        if (wait > 0) "Новый код через $wait с" else "Прислать код ещё раз",
                        color = Palette.textMuted,
                    )
                }
            }
        }
        Step.DEVICES -> {
            Lead("Вход уже выполнен на двух устройствах. Чтобы войти здесь, выйдите на одном из них.")
            Spacer(Modifier.height(8.dp))
            for (d in devices) {
                DeviceRow(d) {
                    OutlinedButton(
                        onClick = {
                            // Вернувшийся из браузера завершает вход по тикету, остальные — повторной проверкой кода.
                            if (ticket != null) {
                                // d.id tells the finishing call which device was chosen.
                                signInFinish(ticketState, scope, busyState, errorState, devicesState, stepState, d.id)
                            } else {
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
            // Same reset as the BROWSER step: the OAuth state and the ticket are cleared so a new
            // attempt starts from email.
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
