package hd.app.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards each keyboard action, with its scope, to handleKeyboardAction together with the three
 * held states, chart and coroutine scope.
 */
class PurchasesKeyboardAction(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val chart: SavedChart,
    val scope: CoroutineScope,
    val thirdState: MutableState<*>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        handleKeyboardAction(firstState, secondState, chart, scope, thirdState, actionScope)
    }
}
