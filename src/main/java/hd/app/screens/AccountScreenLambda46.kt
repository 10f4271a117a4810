/*
 * Holds seven captured values as a zero-argument function, so the caller can run it later without
 * arguments. Calling it passes those values to accountScreenLambda46 in constructor order.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState

class AccountScreenLambda46(
    val `$legacy`: MutableState<((Any?) -> Unit)?>,
    val `$weCtrl`: MutableState<WebController?>,
    val `$appLink`: (Any?) -> Unit,
    val `$authBusy`: MutableState<Boolean>,
    val `$report`: (Any?) -> Unit,
    val `$done`: suspend () -> Boolean,
    val `$scope`: kotlinx.coroutines.CoroutineScope,
) : Function0<Any?> {
    /**
     * Runs accountScreenLambda46 again on every call and returns its result.
     */
    override fun invoke() = accountScreenLambda46(
        `$legacy`,
        `$weCtrl`,
        `$appLink`,
        `$authBusy`,
        `$report`,
        `$done`,
        `$scope`
    )
}
