/*
 * Keyboard action that hands its five held values to promoDone whenever the key action fires.
 */
package hd.app.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope

class PurchasesKeyboardAction(
    val code: MutableState<String>,
    val busy: MutableState<Boolean>,
    val chart: SavedChart,
    val scope: CoroutineScope,
    val answer: MutableState<Pair<Boolean, String>?>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        // A new promoDone handler is built on every invocation, then run with the same action
        // scope.
        promoDone(code, busy, chart, scope, answer).invoke(actionScope)
    }
}
