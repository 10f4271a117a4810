package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.data.DeviceInfo
import hd.app.data.DeviceLimit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Small readers and writers for the sign-in state, and the sign-in flows that run account
// requests on a coroutine.
// Members used here but declared elsewhere in the file:
// private fun setStep(state: MutableState<Step>, step: Step)
// private fun setCode(state: MutableState<String>, s: String)
// private fun setDevices(state: MutableState<List<DeviceInfo>>, list: List<DeviceInfo>)
// private fun setError(state: MutableState<String?>, s: String?)
// private fun setProvider(state: MutableState<String?>, s: String)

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

private fun resend(state: MutableState<Int>): Int = state.value

private fun setResend(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun providers(state: MutableState<List<String>>): List<String> = state.value

private fun provider(state: MutableState<String?>): String? = state.value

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
    // A second tap while a request runs is dropped without feedback. Busy is set before launch so
    // the guard holds before the coroutine starts.
    if (busy(busyState)) return
    setBusy(busyState, true)
    // Clears any earlier error so an old message is not shown beside the new attempt.
    setError(errorState, null)
    scope.launch {
        try {
            // Only the account call runs on IO. after() and the catch blocks run back on the
            // scope's dispatcher, and after() runs only when action returned normally.
            withContext(Dispatchers.IO) { action() }
            after()
        } catch (e: DeviceLimit) {
            setDevices(devicesState, e.devices)
            setStep(stepState, Step.DEVICES)
        } catch (e: AccountError) {
            setError(errorState, e.message)
        } finally {
            // Busy is reset even for exceptions not caught above, which still propagate out of
            // launch.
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
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        // The email is trimmed here and in signInVerify, so both requests send the same address.
        // The code is sent untrimmed.
        Account.start(email(emailState).trim(), agree(agreeState))
    }) {
        setStep(stepState, Step.CODE)
        // Clears the code from any earlier attempt.
        setCode(codeState, "")
        setResend(resendState, 60)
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
    // Written by the action on IO and read in after(), which only runs once oauthStart returned,
    // so openUri gets its result.
    var url = ""
    signInRun(scope, busyState, errorState, devicesState, stepState, {
        url = Account.oauthStart(provider, agree(agreeState))
    }) {
        setProvider(providerState, provider)
        // The step moves to BROWSER before the browser is opened, so if opening fails the step
        // stays BROWSER with the error shown.
        setStep(stepState, Step.BROWSER)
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
        // The token was read when signInFinish was called, not when this request runs.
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
    signInOauth(agreeState, providerState, stepState, uriHandler, errorState, scope, busyState, devicesState, provider)
}
